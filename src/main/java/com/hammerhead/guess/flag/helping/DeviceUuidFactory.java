/*
 * Gives the values a device report needs. A random identifier is stored in private preferences on
 * the first construction and reused after that. Alongside it come the manufacturer and model, the
 * OS release, a flag for screens at xhdpi density or above, and the local time as text.
 */
package com.hammerhead.guess.flag.helping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DeviceUuidFactory {

	private final String uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"device_id", Context.MODE_PRIVATE);
		String id = preferences.getString("device_id", null);
		// A missing key means no id was stored yet. commit() writes synchronously, so an instance
		// created right after this one reads the same id.
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("device_id", id).commit();
		}
		uuid = id;
	}

	public String getDeviceUuid() {
		return uuid;
	}

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getDeviceVersionName() {
		return Build.VERSION.RELEASE;
	}

	public boolean isRatina(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}

	public String getCurentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date());
	}
}
