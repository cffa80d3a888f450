// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.socialize.entity.Entity;
import com.socialize.entity.User;
import com.socialize.error.SocializeException;

public class UserUtils {
	public static User getCurrentUser(Context context) throws SocializeException {
		return Store.user;
	}

	public static void showUserProfile(Activity activity, User user) {
		show(activity, user);
	}

	public static void showUserSettings(Activity activity) {
		show(activity, Store.user);
	}

	/**
	 * requestCode is ignored and no result comes back, since the same list dialog opens as for
	 * showUserSettings, whereas the library's version starts its settings activity for a result.
	 */
	public static void showUserSettingsForResult(Activity activity, int requestCode) {
		show(activity, Store.user);
	}

	// The user's name and the entities they viewed or liked; a pick goes to the entity loader.
	private static void show(final Activity activity, User user) {
		final String[] keys = Store.mine.toArray(new String[0]);
		String[] names = new String[keys.length];
		for (int i = 0; i < keys.length; i++) names[i] = Store.names.get(keys[i]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(user.getName());
		if (keys.length == 0) builder.setMessage("Nothing viewed or liked yet");
		builder.setItems(names, (dialog, which) -> Store.post(() -> {
			Entity e = Store.get(keys[which]);
			if (Store.loader != null && Store.loader.canLoad(activity, e)) Store.loader.loadEntity(activity, e);
		})).show();
	}
}
