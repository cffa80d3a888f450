// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;
import android.content.Context;

import com.socialize.api.action.like.LikeOptions;
import com.socialize.entity.Entity;
import com.socialize.entity.Like;
import com.socialize.listener.like.IsLikedListener;
import com.socialize.listener.like.LikeAddListener;
import com.socialize.listener.like.LikeDeleteListener;

public class LikeUtils {
	public static LikeOptions getUserLikeOptions(Context context) {
		return new LikeOptions();
	}

	public static void isLiked(Activity activity, final String key, final IsLikedListener listener) {
		Store.post(() -> {
			if (Store.liked.contains(key)) listener.onLiked(new Like());
			else listener.onNotLiked();
		});
	}

	/**
	 * The options are ignored and an empty Like is returned; the Socialize SDK sends the like to
	 * its server and returns the created like.
	 */
	public static void like(Activity activity, final Entity entity, LikeOptions options, final LikeAddListener listener) {
		Store.post(() -> {
			Store.mark(entity);
			Store.liked.add(entity.getKey());
			listener.onCreate(new Like());
		});
	}

	public static void unlike(Activity activity, final String key, final LikeDeleteListener listener) {
		Store.post(() -> {
			Store.liked.remove(key);
			listener.onDelete();
		});
	}
}
