/*
 * Records user events by appending them to LocalStore's message queue, which MessageProcessor
 * later uploads.
 */
package cn.uc.dp.sdk;

import cn.uc.dp.sdk.events.UserEvent;

public class EventQueue {

	private LocalStore localStore;

	public EventQueue(LocalStore localStore) {
		this.localStore = localStore;
	}

	public void recordEvent(UserEvent e) {
		localStore.persist(e);
	}
}
