// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.socialize.listener.SocializeInitListener;
import com.socialize.ui.SocializeEntityLoader;

public class Socialize {
	/**
	 * These lifecycle hooks are empty here, while the Socialize SDK uses them to manage its
	 * session.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {}
	public static void onPause(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onDestroy(Activity activity) {}

	public static void initAsync(final Context context, final SocializeInitListener listener) {
		Store.post(() -> listener.onInit(context, null));
	}

	public static Socialize getSocialize() {
		return new Socialize();
	}

	public void setEntityLoader(SocializeEntityLoader loader) {
		Store.loader = loader;
	}
}
