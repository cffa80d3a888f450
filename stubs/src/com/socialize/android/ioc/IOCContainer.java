// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.android.ioc;

public interface IOCContainer {
}
