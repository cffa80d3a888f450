// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener.like;

import com.socialize.error.SocializeException;

public interface LikeDeleteListener {
	void onDelete();
	void onError(SocializeException error);
}
