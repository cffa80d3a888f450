// Part of the stand-in for the Socialize social service (kept in process, no network).
package com.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.socialize.entity.Entity;

import java.util.List;

public class CommentUtils {
	public static void showCommentView(Activity activity, Entity entity) {
		final List<String> list = Store.comments(entity.getKey());
		final EditText text = new EditText(activity);
		// A plain dialog with posts held in memory; the Socialize SDK opens its own comment screen
		// backed by its server.
		new AlertDialog.Builder(activity)
				.setTitle("Comments")
				.setMessage(list.isEmpty() ? "No comments yet" : TextUtils.join("\n", list))
				.setView(text)
				.setPositiveButton("Post", (dialog, which) -> {
					if (text.length() > 0) list.add(text.getText().toString());
				})
				.setNegativeButton("Close", null)
				.show();
	}
}
