// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener.view;

import com.socialize.entity.View;
import com.socialize.error.SocializeException;

public interface ViewAddListener {
	void onCreate(View view);
	void onError(SocializeException error);
}
