// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener.like;

import com.socialize.entity.Like;
import com.socialize.error.SocializeException;

public interface LikeAddListener {
	void onCreate(Like like);
	void onError(SocializeException error);
}
