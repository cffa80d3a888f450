// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize.entity;

public class EntityStats {
	private final Integer views, comments, likes;

	public EntityStats(Integer views, Integer comments, Integer likes) {
		this.views = views;
		this.comments = comments;
		this.likes = likes;
	}

	public Integer getViews() { return views; }
	public Integer getComments() { return comments; }
	public Integer getLikes() { return likes; }
}
