/*
 * Buffers messages made of five strings, added through enqueue and handed back in arrival order
 * through dequeue.
 */
package com.aldevex.events;

import java.util.LinkedList;
import java.util.Queue;

/**
 * first-in, first-out queue of messages
 */
public class MessageQueue {

	/**
	 * A LinkedList serves as the Queue, so add appends at the tail and poll removes from the head.
	 */
	private Queue<QueuedMessage> queue = new LinkedList<QueuedMessage>();

	public void enqueue(String key, String category, String action, String label, String value) {
		queue.add(new QueuedMessage(key, category, action, label, value));
	}

	public QueuedMessage dequeue() {
		// Returns null once the queue is empty, so a null result means nothing is waiting.
		return queue.poll();
	}

	/**
	 * The fields are package-private and have no setters, so only code in this package can change
	 * a message after construction.
	 */
	public static class QueuedMessage {
		String key;
		String category;
		String action;
		String label;
		String value;

		public QueuedMessage(String key, String category, String action, String label, String value) {
			super();
			this.key = key;
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public String getCategory() {
			return category;
		}

		public String getLabel() {
			return label;
		}

		public String getAction() {
			return action;
		}

		public String getKey() {
			return key;
		}
	}

}
