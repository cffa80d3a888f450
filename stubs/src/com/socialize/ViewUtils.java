// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.entity.View;
import com.socialize.listener.view.ViewAddListener;

public class ViewUtils {
	/**
	 * Counts the view in process only and never calls onError, unlike the library, which records
	 * views on its server.
	 */
	public static void view(Activity activity, final Entity entity, final ViewAddListener listener) {
		Store.post(() -> {
			Store.mark(entity);
			Integer v = Store.views.get(entity.getKey());
			Store.views.put(entity.getKey(), v == null ? 1 : v + 1);
			listener.onCreate(new View());
		});
	}
}
