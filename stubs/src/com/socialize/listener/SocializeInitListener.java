// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.listener;

import android.content.Context;

import com.socialize.android.ioc.IOCContainer;
import com.socialize.error.SocializeException;

public interface SocializeInitListener {
	void onInit(Context context, IOCContainer container);
	void onError(SocializeException error);
}
