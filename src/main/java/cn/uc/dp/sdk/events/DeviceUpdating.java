/*
 * Message carrying a DeviceInfo under the DEVICE message type. Its text form is just the device
 * info's own string, so deviceInfo must be non-null when toString is called.
 */
package cn.uc.dp.sdk.events;

import cn.uc.dp.sdk.Constants;
import cn.uc.dp.sdk.DeviceInfo;

/**
 * 设备更新消息
 */
public class DeviceUpdating extends Message {
    private DeviceInfo deviceInfo;

    public DeviceUpdating(DeviceInfo deviceInfo) {
        super(Constants.MessageType.DEVICE.ordinal());
        this.deviceInfo = deviceInfo;
    }

    public DeviceUpdating(DeviceInfo deviceInfo, long ts) {
        super(Constants.MessageType.DEVICE.ordinal(), ts);
        this.deviceInfo = deviceInfo;
    }

    @Override
    public String toString() {
        return deviceInfo.toString();
    }
}
