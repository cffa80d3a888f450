// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.api.action.share;

import android.app.Activity;
import android.app.Dialog;

import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;

import org.json.JSONObject;

public abstract class SocialNetworkDialogListener {
	// True interrupts the flow: onFlowInterrupted gets the controller that posts or cancels.
	public boolean onContinue(Dialog dialog, boolean remember, SocialNetwork... networks) { return false; }
	public void onFlowInterrupted(DialogFlowController controller) {}
	public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject response) {}
}
