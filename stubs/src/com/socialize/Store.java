// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.os.Handler;
import android.os.Looper;

import com.socialize.entity.Entity;
import com.socialize.entity.EntityStats;
import com.socialize.entity.User;
import com.socialize.ui.SocializeEntityLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The service's state: entity names, views, comments, the local user's likes and shares.
final class Store {
	static final Map<String, String> names = new HashMap<String, String>();
	static final Map<String, Integer> views = new HashMap<String, Integer>();
	static final Map<String, List<String>> comments = new HashMap<String, List<String>>();
	static final Set<String> liked = new HashSet<String>();
	static final Set<String> mine = new LinkedHashSet<String>();
	static final List<String> shares = new ArrayList<String>();
	static final User user = new User("Anonymous");
	static SocializeEntityLoader loader;

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static List<String> comments(String key) {
		if (!comments.containsKey(key)) comments.put(key, new ArrayList<String>());
		return comments.get(key);
	}

	static void mark(Entity e) {
		if (!names.containsKey(e.getKey())) names.put(e.getKey(), e.getName());
		mine.add(e.getKey());
	}

	static Entity get(String key) {
		if (!names.containsKey(key)) return null;
		Integer v = views.get(key);
		// A new Entity is built on each call. Likes count only the local user, so the total is 0
		// or 1, whereas the Socialize service counts every user's likes.
		return new Entity(key, names.get(key), new EntityStats(v == null ? 0 : v, comments(key).size(), liked.contains(key) ? 1 : 0));
	}
}
