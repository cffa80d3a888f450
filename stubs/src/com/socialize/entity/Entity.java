// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.entity;

public class Entity {
	private final String key, name;
	private final EntityStats stats;

	public Entity(String key, String name, EntityStats stats) {
		this.key = key;
		this.name = name;
		this.stats = stats;
	}

	public static Entity newInstance(String key, String name) {
		return new Entity(key, name, new EntityStats(0, 0, 0));
	}

	public String getKey() { return key; }
	public String getName() { return name; }
	public EntityStats getEntityStats() { return stats; }
}
