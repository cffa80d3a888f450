// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.api.action.like;

public class LikeOptions {
	private boolean showAuthDialog = true, showShareDialog = true;

	public void setShowAuthDialog(boolean show) { showAuthDialog = show; }
	public void setShowShareDialog(boolean show) { showShareDialog = show; }
}
