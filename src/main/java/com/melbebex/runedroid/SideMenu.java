package com.melbebex.runedroid;

import android.view.View;

public class SideMenu {
	
	/**
	 * Maps a side menu view id to the activity to launch. Unknown ids fall back to StatsLookup, so
	 * the result is never null. Callers compare it with getClass() to detect the current screen.
	 */
	public static Class<?> selectMenuItem(View v)
	{	
		Class f;
		
		//Find correct menu class to select
		switch (v.getId()) {
	        case R.id.sm_StatsLookup:  
	        	f = StatsLookup.class;
	        	break;
	        case R.id.sm_AdvLog:  
	        	f = AdventLog.class;
	        	break;
	        case R.id.sm_ItemLookup:  
	        	f = ItemLookup.class;
	        	break;
	        case R.id.sm_MonsterLookup:  
	        	f = NPCLookup.class;
	        	break;
	        case R.id.sm_SkillCalc:  
	        	f = SkillCalcs.class;
	        	break;
	        case R.id.sm_CombatCalc:  
	        	f = CombatCalc.class;
	        	break;
	        case R.id.sm_UsernameChecker:  
	        	f = UsernameChecker.class;
	        	break;
	        case R.id.sm_WorldMap:
	        	f = WorldMap.class;
	        	break;
	        case R.id.sm_QuestGuides:  
	        	f = QuestGuides.class;
	        	break;
	        case R.id.sm_SkillGuides:  
	        	f = SkillGuides.class;
	        	break;
	        case R.id.sm_RsNews:
	        	f = RsNews.class;
	        	break;
	        default:
	        	f = StatsLookup.class;
	        	break;
	       }
		
		return f;
	}
}
