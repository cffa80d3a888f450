/*
 * Turns a Socialize entity back into a screen of this app. The entity key is parsed as a URI: a q
 * query parameter routes to a lookup activity chosen by the a parameter (0 stats, 1 items, 2
 * NPCs), with q passed on as the search string. Keys that contain the news path instead open
 * RsNewsShow, with the key and the entity name as extras.
 */
package com.melbebex.runedroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.socialize.entity.Entity;
import com.socialize.ui.SocializeEntityLoader;

public class SocialBarEntityLoader implements SocializeEntityLoader {

	/**
	 * Every entity is accepted here; loadEntity does the routing.
	 */
	@Override
	public boolean canLoad(Context context, Entity entity) {
		return true;
	}

	@Override
	public void loadEntity(Activity activity, Entity entity) {
		Intent intent = null;
		
		Uri uri = Uri.parse(entity.getKey());
		
		if (uri.getQueryParameter("q") != null)
		{
			// Whenever q is present, a must be present too, because equals is called on it
			// directly.
			if (uri.getQueryParameter("a").equals("0"))
			{
				intent = new Intent(
						activity,
		                StatsLookup.class);
				intent.putExtra("usernameSearchString", uri.getQueryParameter("q"));
			}
			else if (uri.getQueryParameter("a").equals("1"))
			{
				intent = new Intent(
						activity,
		                ItemLookup.class);
				intent.putExtra("itemSearchString", uri.getQueryParameter("q"));
			}
			else if (uri.getQueryParameter("a").equals("2"))
			{
				intent = new Intent(
						activity,
		                NPCLookup.class);
				intent.putExtra("npcSearchString", uri.getQueryParameter("q"));
			}
			Log.w("myApp", uri.getQueryParameter("q").toString());
		}
		else if (entity.getKey().toString().contains("runescape.com/m=news"))
		{
			intent = new Intent(
					activity,
	                RsNewsShow.class);
			intent.putExtra("newsLink",entity.getKey());
			intent.putExtra("newsTitle", entity.getName());
			intent.putExtra("newsDirect", true);
		}
		activity.startActivity(intent);
	}

}
