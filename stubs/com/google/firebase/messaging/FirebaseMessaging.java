// Stand-in for FCM's FirebaseMessaging on the device: topic subscriptions, kept in memory. A name
// outside FCM's topic pattern fails the task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = ConcurrentHashMap.newKeySet();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	private static boolean valid(String topic) {
		return topic != null && topic.matches("[a-zA-Z0-9-_.~%]{1,900}");
	}

	public Task<Void> subscribeToTopic(String topic) {
		if (!valid(topic)) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		topics.add(topic);
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		if (!valid(topic)) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		topics.remove(topic);
		return Tasks.forResult(null);
	}
}
