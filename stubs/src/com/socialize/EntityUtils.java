// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.listener.entity.EntityAddListener;
import com.socialize.listener.entity.EntityGetListener;

public class EntityUtils {
	public static void getEntity(Activity activity, final String key, final EntityGetListener listener) {
		Store.post(() -> {
			Entity e = Store.get(key);
			if (e == null) listener.onError(new SocializeException("Entity not found (404): " + key));
			else listener.onGet(e);
		});
	}

	public static void saveEntity(Activity activity, final Entity entity, final EntityAddListener listener) {
		// Only records the name locally; the Socialize SDK stores the entity on its server.
		Store.post(() -> {
			Store.names.put(entity.getKey(), entity.getName());
			listener.onCreate(Store.get(entity.getKey()));
		});
	}
}
