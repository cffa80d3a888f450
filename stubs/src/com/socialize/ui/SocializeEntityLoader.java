// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.ui;

import android.app.Activity;
import android.content.Context;

import com.socialize.entity.Entity;

public interface SocializeEntityLoader {
	boolean canLoad(Context context, Entity entity);
	void loadEntity(Activity activity, Entity entity);
}
