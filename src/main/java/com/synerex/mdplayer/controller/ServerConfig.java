/*
 * Downloads a JSON configuration, caches the raw response in default SharedPreferences under key
 * "1", and parses it into the shared static item. loadConfig reads only the cache, so it works
 * offline on the last stored response. loadConfigFromServer overwrites the cache and then calls
 * loadConfig. The response must be an outer object whose "config" field is itself a JSON string,
 * which is handed to AdsManager before the fields are read.
 */
package com.synerex.mdplayer.controller;

import android.content.Context;
import android.preference.PreferenceManager;

import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.ConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
	/**
	 * loadConfig assigns only keys present in the response, so missing ones keep their earlier
	 * values.
	 */
	public static class ServerConfigItem {
		public String sMessage;
		public String sMarketUrl;
		public String sUpdateUrl;
		public String sNewVersion;
		public String sRecentChange;
		public float fPrice;
		public int bShowUpgradeItem = 0;
		public String sMDCMarket;
	}

	public static ServerConfigItem item = new ServerConfigItem();
	static String tag = ServerConfig.class.getSimpleName();
	static String PATH_CONFIG_SERVER = "https://appconfig.example/config/get_mplayer_config.php";

	public static boolean loadConfig(Context context) {
		boolean result = false;
		// The raw server response is cached in the default preferences under key "1"
		String config = PreferenceManager.getDefaultSharedPreferences(
				context).getString("1", null);
		if (config == null) {
			CLog.i(tag, "Load server config failed");
		} else {
			CLog.i(tag, "ServerConfig:" + config);
			try {
				JSONObject object = new JSONObject(config);
				// A missing "config" key throws JSONException, which is caught below and makes the
				// method return false.
				config = object.getString("config");

				if (config != null) {
					object = new JSONObject(config);
					AdsManager.loadConfig(object);

					// When both keys are present, "message_web" wins over "message_json".
					if (object.has("message_web")) {
						item.sMessage = object.getString("message_web");
					} else if (object.has("message_json"))
						item.sMessage = object.getString("message_json");
					if (object.has("market"))
						item.sMarketUrl = object.getString("market");
					if (object.has("UpdateUrl")) {
						item.sUpdateUrl = object.getString("UpdateUrl");
					}
					if (object.has("version")) {
						item.sNewVersion = object.getString("version");
					}
					if (object.has("price")) {
						item.fPrice = (float) object.getDouble("price");
					}
					if (object.has("recent_changes")) {
						item.sRecentChange = object.getString("recent_changes");
					}
					if (object.has("showUpgradeItem")) {
						item.bShowUpgradeItem = object.getInt("showUpgradeItem");
					}
					if (object.has("mdc_market")) {
						item.sMDCMarket = object.getString("mdc_market");
					}
					// True even if no optional key was found. An exception part way through leaves
					// earlier fields assigned but returns false.
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean loadConfigFromServer(Context context) {
		CLog.i(tag, "loadConfigFromServer");
		boolean result = false;
		// The device type is sent as the enum ordinal, so reordering DeviceManager's constants
		// changes what the server receives.
		int iDevice = DeviceManager.getDevice().ordinal();
		StringBuilder sb = new StringBuilder();
		sb.append(PATH_CONFIG_SERVER);
		sb.append("?app_id=").append("com.msp.mplayer.gp");
		sb.append("&type_device=").append(iDevice);
		sb.append("&version=").append("1.22");
		sb.append("&hashofimei=").append("NOT_FOUND");

		String urlConfig = sb.toString();
		CLog.i(tag, "getting config path = " + urlConfig);
		// Returns the response body as a String, or an Integer HTTP error code
		Object object = ConnectionManager
				.connectToServer(urlConfig, -1, -1);
		if (object instanceof Integer) {
			// After an HTTP error the cache is untouched, so a later loadConfig still reads the
			// previous response.
			CLog.i(tag, "Http Error Code : " + object);
			result = false;
		} else {
			String config = (String) object;
			if (config != null) {
				// apply writes to disk later but updates the in-memory preferences at once, so the
				// loadConfig call on the next line sees the new text.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("1", config).apply();
				result = loadConfig(context);
			}
		}
		return result;
	}
}
