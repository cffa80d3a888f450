// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.ui.share;

public interface DialogFlowController {
	void onContinue(String text);
	void onCancel();
}
