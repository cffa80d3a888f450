// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.error;

public class SocializeException extends Exception {
	public SocializeException(String message) { super(message); }
}
