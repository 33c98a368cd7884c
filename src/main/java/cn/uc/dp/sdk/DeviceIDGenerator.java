/*
 * Builds a device ID from the Build fields as a name-based UUID of their UTF-8 bytes, so the same
 * field values always give the same ID.
 */
package cn.uc.dp.sdk;

import android.os.Build;

import java.util.UUID;

/**
 * 没有设备识别码时，由设备的Build信息生成的伪唯一ID：同一设备总是同一个ID
 */
public class DeviceIDGenerator {

	public static String getUniquePsuedoID() {
		String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
				+ Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
		return UUID.nameUUIDFromBytes(Utils.getUTF8Bytes(build)).toString();
	}
}
