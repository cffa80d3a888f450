/*
 * Maps a tapped side-menu view to the activity class it should open by switching on the view's id.
 * Callers such as SkillGuides.sideMenuSelect compare the returned class with their own class to
 * decide between closing the menu and starting another activity.
 */
package com.melbebex.runedroid;

import android.view.View;

public class SideMenu {
	
	public static Class<?> selectMenuItem(View v)
	{	
		Class activityClass;
		
		//Find correct menu class to select
		switch (v.getId()) {
	        case R.id.sm_StatsLookup:  
	        	activityClass = StatsLookup.class;
	        	break;
	        case R.id.sm_AdvLog:  
	        	activityClass = AdventLog.class;
	        	break;
	        case R.id.sm_ItemLookup:  
	        	activityClass = ItemLookup.class;
	        	break;
	        case R.id.sm_MonsterLookup:  
	        	activityClass = NPCLookup.class;
	        	break;
	        case R.id.sm_SkillCalc:  
	        	activityClass = SkillCalcs.class;
	        	break;
	        case R.id.sm_CombatCalc:  
	        	activityClass = CombatCalc.class;
	        	break;
	        case R.id.sm_UsernameChecker:  
	        	activityClass = UsernameChecker.class;
	        	break;
	        case R.id.sm_WorldMap:
	        	activityClass = WorldMap.class;
	        	break;
	        case R.id.sm_QuestGuides:  
	        	activityClass = QuestGuides.class;
	        	break;
	        case R.id.sm_SkillGuides:  
	        	activityClass = SkillGuides.class;
	        	break;
	        case R.id.sm_RsNews:
	        	activityClass = RsNews.class;
	        	break;
	        // Any id without a case falls back to StatsLookup, so the method never returns null.
	        default:
	        	activityClass = StatsLookup.class;
	        	break;
	       }
		
		return activityClass;
	}
}
