/*
 * Records app lifecycle events. Each method builds a UserEvent with a fixed name, adds any
 * parameters and hands it to the shared SDK's recordEvent.
 */
package cn.uc.dp.sdk.helpers;

import cn.uc.dp.sdk.SDK;
import cn.uc.dp.sdk.events.UserEvent;

import java.util.Map;

public class AppHelper extends BaseHelper {
	
	public AppHelper(final SDK sdk) {
		super(sdk);
	}

	/**
	 * The event's timestamp is taken when it is built here, by the Message constructor.
	 */
	public void appActivation() {
		UserEvent evt = new UserEvent("activation");
		sdk.recordEvent(evt);
	}

	// if app crash
	public void appCrash(final String activityName, final String stackTrace) {
		UserEvent evt = new UserEvent("crash");
		evt.addParam("crashMessage", stackTrace);
		evt.addParam("activityName", activityName);
		sdk.recordEvent(evt);
	}

	// inject the general event.
	public void appGeneral(final String label, Map<String, Object> props) {
		// Puts eventId into the caller's props map itself, overwriting any eventId already there.
		UserEvent evt = new UserEvent("general", props);
		evt.addParam("eventId", label);
		sdk.recordEvent(evt);
	}
	
	public void appHeartbeat() {
		UserEvent evt = new UserEvent("heartbeat");
		sdk.recordEvent(evt);
	}

	public void appList(String apps) {
		UserEvent evt = new UserEvent("list");
		evt.addParam("apps", apps);
		sdk.recordEvent(evt);
	}

	public void appStartup() {
		UserEvent evt = new UserEvent("startup");
		sdk.recordEvent(evt);
	}
}
