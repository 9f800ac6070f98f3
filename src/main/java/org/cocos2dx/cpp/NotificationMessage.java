package org.cocos2dx.cpp;

import java.io.Serializable;

/**
 * a reminder that the game hands to NotificationService
 */
public class NotificationMessage implements Serializable {
	/**
	 * This object travels as a Serializable intent extra, so its fields must stay serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String message;
	private long mark;// time it falls due, epoch milliseconds
	/**
	 * Ids -1 to -3 are control codes, not reminders.
	 */
	private int id;

	public NotificationMessage(String message, long mark, int id) {
		this.message = message;
		this.mark = mark;
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public long getMark() {
		return mark;
	}

	public int getId() {
		return id;
	}
}
