// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;

import org.json.JSONObject;

public class ShareUtils {
	public static void showShareDialog(final Activity activity, final Entity entity, final SocialNetworkDialogListener listener) {
		final SocialNetwork[] networks = SocialNetwork.values();
		String[] names = new String[networks.length];
		for (int i = 0; i < networks.length; i++) names[i] = networks[i].name();
		new AlertDialog.Builder(activity).setTitle("Share").setItems(names, (dialog, which) -> Store.post(() -> {
			final SocialNetwork network = networks[which];
			if (listener.onContinue((Dialog) dialog, false, network)) {
				listener.onFlowInterrupted(new DialogFlowController() {
					public void onContinue(String text) {
						post(activity, entity, network, text, listener);
					}

					public void onCancel() {}
				});
			} else {
				post(activity, entity, network, "", listener);
			}
		})).show();
	}

	/**
	 * Only appends "network key text" to shares and hands an empty JSONObject to onAfterPost; the
	 * Socialize SDK posts to the network and passes its response.
	 */
	private static void post(final Activity activity, Entity entity, final SocialNetwork network, String text, final SocialNetworkDialogListener listener) {
		Store.shares.add(network.name() + " " + entity.getKey() + " " + text);
		Store.post(() -> listener.onAfterPost(activity, network, new JSONObject()));
	}
}
