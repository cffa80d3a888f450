// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.entity;

public class User {
	private final String name;

	public User(String name) { this.name = name; }

	public String getName() { return name; }
}
