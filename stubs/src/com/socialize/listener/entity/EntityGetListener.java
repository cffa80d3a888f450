// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener.entity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;

public interface EntityGetListener {
	void onGet(Entity entity);
	void onError(SocializeException error);
}
