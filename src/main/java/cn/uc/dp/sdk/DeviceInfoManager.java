/*
 * Forwards device records to LocalStore, which keeps only the latest one.
 */
package cn.uc.dp.sdk;

public class DeviceInfoManager {

	private LocalStore localStore;

	DeviceInfoManager(LocalStore localStore) {
		this.localStore = localStore;
	}

	public void updateDevice(DeviceInfo deviceInfo) {
		localStore.updateDeviceInfo(deviceInfo);
	}
}
