/*
 * Holds the SDK's shared constants: the delimiter that separates queued messages in storage,
 * timing and size limits, identifier-service settings, and two enums that map message types to URL
 * sub-paths and run modes to server base URLs.
 */
package cn.uc.dp.sdk;

public abstract class Constants {

	public static final String DELIMITER = "```";
	/**
	 * Heartbeat interval in milliseconds (120000). SDK.heartbeat compares the elapsed milliseconds
	 * against it.
	 */
	public static final int heartbeatInterval = 1000 * 60 * 2;// 2min
	/**
	 * When the stored queue holds more than this many messages, LocalStore.loadAndRemove drops the
	 * whole queue.
	 */
	public static final int messageMax = 1000 * 200;
	public static final String NGDID_URL = "http://id-service.example:8090";
	public static final String NGDID_WSG_KEY = "YOUR_NGDID_WSG_KEY";
	public static final String SDK_VERSION = "2.0.0";
	public static final String SDK_TAG = "DPSDK";

	/**
	 * Interval in seconds. SDK.onCheck uses it as the fixed delay between runs and five times it
	 * (15 s) as the initial delay.
	 */
	public static final int postMessageInterval = 3;// 3s

	public static enum MessageType {
		USEREVENT {
			@Override
			String getSubPath() {
				// MessageProcessor.getUserEventConnection replaces {deviceId} with the device's
				// id.
				return "/devices/{deviceId}/events";
			}
		},
		DEVICE {
			@Override
			String getSubPath() {
				return "/devices";
			}
		};

		abstract String getSubPath();
	};

	public static enum Mode {
		DEVELOPMENT {
			@SuppressWarnings("unused")
			@Override
			String getUrl() {
				return "https://10.20.37.109:443/api/v2";
			}
		},

		TEST {
			@SuppressWarnings("unused")
			@Override
			String getUrl() {
				return "http://testing.example:8080/api/v2";
			}
		},

		PRODUCTION {
			@SuppressWarnings("unused")
			@Override
			String getUrl() {
				return "https://production.example:8083/api/v2";
			}
		};

		abstract String getUrl();
	};

}
