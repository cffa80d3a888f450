// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener.like;

import com.socialize.entity.Like;

public abstract class IsLikedListener {
	public abstract void onLiked(Like like);
	public abstract void onNotLiked();
}
