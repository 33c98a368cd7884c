/*
 * Loads assets/config.properties once into a lazily built singleton and copies the known keys into
 * public fields, each defaulting to "" when the key is missing or the file can't be read. It also
 * keeps a per-install uuid in SharedPreferences. The first call to instance() needs
 * GameApplication's context to be set already.
 */
package com.ixbetro.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.UUID;

/**
 * 游戏配置：读取assets/config.properties
 */
public class Config {

	private static Config instance;

	public static synchronized Config instance() {
		if (instance == null) {
			instance = new Config(GameApplication.getContext());
		}
		return instance;
	}

	private final Properties properties = new Properties();
	public String uuid;
	public String Game_Key;
	public String QD_Key;
	public String QD_Code1;
	public String QD_Code2;
	public String Service_Url;
	public String BridgeUrl;
	public String createOrderUrl;

	private Config(Context context) {
		try {
			InputStream in = context.getAssets().open("config.properties");
			properties.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			Log.e("Config", "config.properties not read", e);
		}
		// 每次安装生成一次，之后保持不变
		SharedPreferences prefs = context.getSharedPreferences("shell_config", Context.MODE_PRIVATE);
		// A uuid is created only when none is stored, and commit writes it before the constructor
		// returns.
		uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		Game_Key = getString("Game_Key", "");
		QD_Key = getString("QD_Key", "");
		QD_Code1 = getString("QD_Code1", "");
		QD_Code2 = getString("QD_Code2", "");
		Service_Url = getString("Service_Url", "");
		BridgeUrl = getString("BridgeUrl", "");
		createOrderUrl = getString("createOrderUrl", "");
	}

	public String getString(String key, String def) {
		// Keys with no field, such as DPToken or UploadImageUrl, are read through here with the
		// caller's default.
		return properties.getProperty(key, def);
	}
}
