/*
 * Serves a device configuration API: after an access-token check, handleRequest picks a function
 * by name and can export the current settings as a list of name/value pairs, import a proposed
 * list, commit it, or reboot, reset or power off the device. Import compares the proposed pairs
 * with a fresh export through isNeedUpdate, blanks values that fail validation, and stores the
 * list with an md5-derived commit id in the "adapi_import_config" preferences. Commit accepts only
 * that stored id, and updateSettings then applies each pair to preferences, the console database,
 * system services and the static ConfigWifi, ConfigEthernet and ConfigAudio holders. Proxy, Wi-Fi
 * and Ethernet changes are staged in member fields and static dirty flags, and updateAfterResponse
 * applies them only after the reply has gone out, so that state must survive between those two
 * calls.
 */
package com.norrelio.adapi.servlet;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.ProxyProperties;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;

import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigWifi;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskServlet extends AdapiServlet {

	private final String TAG = "TaskServlet";
	/**
	 * Set by updateSettings when a net.proxy.host or net.proxy.port pair is committed, and read by
	 * updateAfterResponse to decide whether to push the global proxy. Nothing in this class sets
	 * it back to false, so it stays set for the life of the instance.
	 */
	private boolean m_isupdateproxy = false;
	/**
	 * Host and port staged for the global proxy. The port stays 0 until a net.proxy.port pair
	 * parses as an integer.
	 */
	private String m_proxyhost = "";
	private int m_proxyport = 0;
	private boolean m_iswifidhcp = false;
	private String m_wifi_ssid = "";
	private String m_wifi_pass = "";
	private String m_wifi_auth = "";
	private boolean m_isethdhcp = false;
	private boolean m_isethstaticip = false;
	private String m_staticip = "";
	private String m_staticmask = "";
	private String m_staticgateway = "";
	private String m_staticdns = "";

	// Maps a preference key to the shared preferences file that stores it
	private static HashMap<String, String> g_PreferenceKeyNameMap = new HashMap<String, String>() {
		{
			// Both console flags share one preferences file. Keys that are not in this map are
			// ignored by the get and set helpers below.
			put("disableAutoStart", "adapi_app_settings_key_com.norrelio.console");
			put("hideIpAddress", "adapi_app_settings_key_com.norrelio.console");
		}
	};

	/**
	 * Reads the flag from the preferences file mapped to key. It returns defValue unchanged for an
	 * unmapped key, for a null preferences object, and for a file that has no entry for the key.
	 * norrelioExportConfig uses it to report the console flags.
	 */
	private boolean getBooleanFromPreference(String key, boolean defValue) {
		if (g_PreferenceKeyNameMap.containsKey(key)) {
			SharedPreferences preference = serverContext.getSharedPreferences(
					g_PreferenceKeyNameMap.get(key),
					serverContext.MODE_PRIVATE);
			if (preference != null) {
				defValue = preference.getBoolean(key, defValue);
			}
		}
		return defValue;
	}

	/**
	 * Writes the flag to its mapped preferences file and silently drops unmapped keys. apply()
	 * updates the in-memory copy and queues a write. The following commit() writes synchronously,
	 * so the value is on disk before updateSettings moves on to the next pair.
	 */
	private void setBooleanToPreference(String key, boolean value) {
		if (g_PreferenceKeyNameMap.containsKey(key)) {
			SharedPreferences preference = serverContext.getSharedPreferences(
					g_PreferenceKeyNameMap.get(key),
					serverContext.MODE_PRIVATE);
			if (preference != null) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putBoolean(key, value);
				editor.apply();
				editor.commit();
			}
		}
	}

	/**
	 * Replaces in place every entry whose name contains pattern with a new object holding only
	 * name and value, so any other fields of the entry are lost. For example, the pattern
	 * "net.wifi" hits both net.wifi.ssid and net.wifi.password. It returns true once the scan
	 * finishes. Any exception is swallowed and yields false, and replacements already made stay in
	 * place.
	 */
	private boolean setValueToNameValuePairLike(String pattern, String value,
			JSONArray paramsarr) {
		boolean result = false;
		try {
			for (int i = 0; i < paramsarr.length(); i++) {
				JSONObject configobj = paramsarr.getJSONObject(i);
				String name = getStringFromJSONObj(configobj, "name");
				if (name.contains(pattern)) {
					JSONObject newobj = new JSONObject();
					newobj.put("name", name);
					newobj.put("value", value);
					Log.d(TAG, "name:value = " + name + ":" + value);

					// Replacing index i keeps the array length the same, so the loop bound stays
					// valid.
					paramsarr.put(i, newobj);
				}
			}
			result = true;
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Like the pattern version, but it matches the name exactly and stops at the first hit, so
	 * later entries with the same name keep their old value. It returns true only when an entry
	 * was replaced; no match or an exception gives false.
	 */
	private boolean setValueToNameValuePairByName(String idx, String value,
			JSONArray paramsarr) {
		boolean result = false;
		try {

			for (int i = 0; i < paramsarr.length(); i++) {
				JSONObject configobj = paramsarr.getJSONObject(i);
				String name = getStringFromJSONObj(configobj, "name");
				if (name.equals(idx)) {
					JSONObject newobj = new JSONObject();
					newobj.put("name", idx);
					// When value is null, JSONObject.put removes the key, so the entry ends up
					// carrying only its name.
					newobj.put("value", value);

					paramsarr.put(i, newobj);
					return true;
				}
			}
		} catch (Exception e) {
			return result;
		}

		return result;
	}

	/**
	 * Linear lookup that returns the value of the first entry whose name equals idx. It returns
	 * null when no entry matches or when reading any entry throws, including a non-matching entry
	 * that comes earlier in the array.
	 */
	private String getValueFromNameValuePair(String idx, JSONArray paramsarr) {
		String result = null;
		try {

			for (int i = 0; i < paramsarr.length(); i++) {
				JSONObject configobj = paramsarr.getJSONObject(i);
				String name = getStringFromJSONObj(configobj, "name");
				String value = getStringFromJSONObj(configobj, "value");
				if (name.equals(idx)) {
					return value;
				}
			}
		} catch (Exception ex) {
			return result;
		}

		return result;
	}

	/**
	 * Treats two reboot-day lists as equal only if they split on '|' into the same number of parts
	 * and each mentions all seven day abbreviations, ignoring case. For example,
	 * "SUN|MON|TUE|WED|THU|FRI|SAT" and "sat|fri|thu|wed|tue|mon|sun" match, while lists missing
	 * any of the seven never do. It is called only after a plain text comparison has already found
	 * the two values different.
	 */
	private boolean checkRebootDays(String value1, String value2) {
		boolean samedays = false;

		String[] days1 = value1.split("\\|");
		String[] days2 = value2.split("\\|");

		if (days1.length == days2.length &&
				value1.toUpperCase().contains("SUN") && value2.toUpperCase().contains("SUN") &&
				value1.toUpperCase().contains("MON") && value2.toUpperCase().contains("MON") && 
				value1.toUpperCase().contains("TUE") && value2.toUpperCase().contains("TUE") && 
				value1.toUpperCase().contains("WED") && value2.toUpperCase().contains("WED") && 
				value1.toUpperCase().contains("THU") && value2.toUpperCase().contains("THU") && 
				value1.toUpperCase().contains("FRI") && value2.toUpperCase().contains("FRI") && 
				value1.toUpperCase().contains("SAT") && value2.toUpperCase().contains("SAT")) return true;
			 
		return samedays;
	}

	/**
	 * Hashes the candidate with the salt stored on the admin row and compares the result with the
	 * stored hash. True means the proposed password equals the current one, which lets
	 * isNeedUpdate skip it. Having no admin row, or any database failure, yields false, and
	 * isNeedUpdate treats that as a change.
	 */
	private boolean checkAdminPassword(String value1) {
		String consoledbpath;
		Cursor userinfo = null;
		SQLiteDatabase db = null;

		boolean matched = false;
		try {
			consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB")
					.getAbsolutePath();

			db = DatabaseWrapper.open(consoledbpath);
			userinfo = DatabaseWrapper
					.query(db,
							"SELECT password,salt FROM users where users.name = 'admin'");
			if (userinfo.moveToNext()) {

				String oldpass = userinfo.getString(0);
				String salt = userinfo.getString(1);

				// The concatenation order, password then salt, must match the one updateSettings
				// uses when it stores a new hash.
				String newpass = md5(value1 + salt);
				if (oldpass.equals(newpass)) {
					matched = true;
				}
			}
			// These are closed here on success. On failure the catch closes whichever was opened,
			// since there is no finally block.
			userinfo.close();
			db.close();
		} catch (Exception e) {
			Log.e(TAG, "check admin password db failed!");
			if (userinfo != null) {
				userinfo.close();
			}
			if (db != null) {
				db.close();
			}
			matched = false;
		}

		return matched;
	}

	/**
	 * Decides whether an import changes anything by comparing each proposed pair with the value
	 * from a fresh export. Network and audio pairs are not compared as text; they are loaded into
	 * the reset static Config holders, and the holders' dirty flags are checked at the end. Any
	 * exception makes the method answer true, so a comparison it cannot finish counts as a change.
	 * The holders are left loaded, and norrelioImportConfig relies on that for its isValid checks.
	 */
	private boolean isNeedUpdate(JSONArray paramsarr) {
		boolean needupdate = false;
		try {
			// The export reads none of its parameters, so an empty object is enough.
			JSONObject exportobj = norrelioExportConfig("GET", new JSONObject("{}"));
			JSONArray exportparamarr = getArrayFromJSONObj(exportobj, "userPref");

			ConfigWifi.reset();
			ConfigEthernet.reset();
			ConfigAudio.reset();
			for (int i = 0; i < paramsarr.length(); i++) {
				JSONObject configobj = paramsarr.getJSONObject(i);
				String name = getStringFromJSONObj(configobj, "name");
				String value = getStringFromJSONObj(configobj, "value");

				// The RTC power pair forces an update before the null-value check, so it counts
				// even when it has no value.
				if (name.equals("hardware.rtc.0.power")) {
					Log.d(TAG, "Found need update rtc");
					needupdate = true;
				}

				// Pairs with no value are skipped here and contribute nothing.
				if (value == null)
					continue;

				String storedvalue = getValueFromNameValuePair(name,
						exportparamarr);

				// These branches only load the static holders; the dirty checks after the loop
				// decide whether the network or audio settings differ.
				if (name.equals("net.wifi.enabled")) {
					ConfigWifi.setEnableWifi(Boolean.parseBoolean(value));
				} else if (name.equals("net.wifi.ssid")) {
					ConfigWifi.setSSID(value);
				} else if (name.equals("net.wifi.password")) {
					ConfigWifi.setPassword(value);
				} else if (name.equals("net.wifi.authentication")) {
					ConfigWifi.setAuthentication(getStringFromJSONObj(
							configobj, "value"));
				} else if (name.equals("net.ethernet.enabled")) {
					ConfigEthernet.setEnableEthernet(Boolean
							.parseBoolean(getStringFromJSONObj(configobj,
									"value")));
				} else if (name.equals("net.ethernet.dhcp.enabled")) {
					ConfigEthernet.setEnableDHCP(Boolean
							.parseBoolean(getStringFromJSONObj(configobj,
									"value")));
				} else if (name.equals("net.ethernet.ip")) {
					ConfigEthernet.setIP(getStringFromJSONObj(configobj,
							"value"));
				} else if (name.equals("net.ethernet.netmask")) {
					ConfigEthernet.setNeworkMask(getStringFromJSONObj(
							configobj, "value"));
				} else if (name.equals("net.ethernet.gateway")) {
					ConfigEthernet.setGateway(getStringFromJSONObj(configobj,
							"value"));
				} else if (name.equals("net.ethernet.dnsServers")) {
					ConfigEthernet.setDNSServers(getStringFromJSONObj(
							configobj, "value").split(","));
				} else if (name.equals("hardware.audioOut.0.masterSoundLevel")
						|| name.equals("audio.soundLevel")) {
					// Accepts "mute", a dB figure, a percentage or a bare ratio. "-6dB" gives
					// setSoundLevelDB(-6.0), "50%" gives a ratio of 0.5, and "0.5" gives 0.5. Any
					// parse failure records a ratio of -1.
					String volume = getStringFromJSONObj(configobj, "value");
                    try {
                        if (volume.toLowerCase().equals("mute")) {
                            ConfigAudio.setMute();
                        }
                        else if (volume.toLowerCase().contains("db")) {
                            // The index is found in the lower-cased copy but applied to the
                            // original. Both strings have the same length, so "-6DB" still cuts to
                            // "-6".
                            ConfigAudio.setSoundLevelDB(Double.parseDouble(volume.substring(0, volume.toLowerCase().indexOf("db"))));
                        }
                        else if (volume.contains("%")) {
                            // For "75%", the text before the last '%' is "75", and 75 / 100 gives
                            // 0.75.
                            ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume.substring(0, volume.lastIndexOf('%'))) / 100.0);
                        }
                        else {
                            ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume));
                        }
                    } catch (Exception e) {
                        ConfigAudio.setSoundLevelRatio(-1.);
                    }
				} else if (storedvalue == null || !value.equals(storedvalue)) {
					if (name.equals("schedule.reboot.days")) {
					    // A full week listed in a different order is not treated as a change.
					    if (checkRebootDays(value, storedvalue)) continue;
					} else if (name.equals("security.users.admin.password")) {
                        // The proposed value is plain text and is hashed against the stored salt.
                        // A password equal to the current one is not a change.
                        if (checkAdminPassword(value)) continue;
					} else if (name.equals("hardware.videoOut.0.format")) {
	                    // Format is compared through HardwareVideoOutSettings rather than as text.
	                    // A value that setFormat rejects is skipped here and blanked later by the
	                    // import pass.
	                    HardwareVideoOutSettings vout = new HardwareVideoOutSettings();
	                    try {
	                        vout.setFormat(value);
	                    } catch (IllegalArgumentException e) {
	                        continue;
	                    }
	                    if (!vout.isDifferent()) continue;
					} else if (name.equals("hardware.videoOut.0.margin")) {
	                    // Margin follows the same rule as format: a rejected value is skipped, and
	                    // a value matching the current system setting is not a change.
	                    HardwareVideoOutSettings vout = new HardwareVideoOutSettings();
	                    try {
	                        vout.setMargin(value);
	                    } catch (IllegalArgumentException e) {
	                        continue;
	                    }
	                    if (!vout.isDifferent()) continue;						
					} else if (name.equals("content.bootFromServer")) {
					    // A true value is never a change on its own; the content.serverUrl check
					    // decides whether the start app actually differs.
					    if (value != null && value.toLowerCase().equals("true")) continue;
					} else if (name.equals("content.serverUrl")) {
					    String url = value;
                        String param = "app.start.uri";
                        String storedurl = getValueFromNameValuePair(param, exportparamarr);
                        param = "app.start.packageName";
                        String storedpackagename = getValueFromNameValuePair(param, exportparamarr);
                        
                        if (storedpackagename != null && storedurl != null && url != null
                        		&& storedpackagename.equals("com.norrelio.player")
                        		&& url.toLowerCase().equals(storedurl.toLowerCase())) 
                        	continue;
					} 
					// Reached only when none of the checks above ruled the pair out.
					needupdate = true;
				}
			}

			// The holders set their dirty flags from the values loaded in the loop; the rules for
			// what counts as dirty live in those classes.
			if (ConfigAudio.isDirty()) {
				Log.d(TAG, "Found audio dirty");
				needupdate = true;
			}
			if (ConfigEthernet.isDirty()) {
				Log.d(TAG, "Found ethernet dirty");
				needupdate = true;
			}
			if (ConfigWifi.isDirty()) {
				Log.d(TAG, "Found wifi dirty");
				needupdate = true;
			}

		} catch (Exception ex) {
			// Any failure during export or comparison defaults to reporting that an update is
			// needed.
			Log.d(TAG, "Check need update failed");
			needupdate = true;
		}

		return needupdate;
	}

	/**
	 * Returns false when the userPref list has a hardware.rtc.0.power entry with a value, and true
	 * when no such value is found. An exception returns false. The result becomes restartRequired
	 * in the import reply and in the stored record.
	 */
	private boolean isNeedToRestart(JSONObject params) {
		boolean needrestart = true;

		try {
			JSONArray userprefs = getArrayFromJSONObj(params, "userPref");
			String value = getValueFromNameValuePair("hardware.rtc.0.power",
					userprefs);
			if (value == null) {
				return needrestart;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Applies a committed userPref list one pair at a time. Plain settings go to shared
	 * preferences, the locale through a reflective LocalePicker call, the admin password into the
	 * console database, the time zone through AlarmManager, and the sound level straight through
	 * ConfigAudio.commit. Wi-Fi, Ethernet and proxy pairs are only staged for updateAfterResponse.
	 * It returns true only when the whole list is walked. The first escaping exception stops the
	 * loop, leaves earlier pairs applied and gives false, and a null list also gives false.
	 */
	private boolean updateSettings(JSONArray configs) {
		boolean updated = false;

		try {
			if (configs != null) {

				// Null means no content.bootFromServer pair arrived, in which case app_start is
				// left alone after the loop.
				Boolean isrunserversmil = null;
				// Collected during the loop because the pairs can arrive in any order; it is
				// combined with the boot flag after the loop.
				String serversmil = "";
				// Reset so the staged network and audio state reflects only this commit.
				ConfigWifi.reset();
				ConfigEthernet.reset();
				ConfigAudio.reset();

				for (int i = 0; i < configs.length(); i++) {
					JSONObject configobj = configs.getJSONObject(i);
					String name = getStringFromJSONObj(configobj, "name");
					SharedPreferences preference;
					if (name == null) {
						continue;
					}
					if (name.equals("info.playerName")) {
						preference = serverContext.getSharedPreferences(
								"adapi_app_settings_key_public",
								serverContext.MODE_PRIVATE);
						if (preference != null) {
							SharedPreferences.Editor editor = preference.edit();
							editor.putString(name,
									getStringFromJSONObj(configobj, "value"));
							editor.apply();
							editor.commit();
						}
					} else if (name.equals("system.locale")) {
						String localvalue = getStringFromJSONObj(configobj,
								"value");
						if (localvalue != null) {
							// Expects a form like "en_US": characters 0-1 become the language and
							// 3-4 the country. Import already rejects other shapes with its
							// pattern, and a shorter string would throw here and abort the rest of
							// the commit.
							Class<?> clazz = Class
									.forName("com.android.internal.app.LocalePicker");
							Method method = clazz.getMethod("updateLocale",
									Locale.class);
							method.invoke(null, new Locale(localvalue
									.substring(0, 2), localvalue
									.substring(3, 5)));
						} else {
							Log.d(TAG, "local get failed");
						}
					} else if (name.equals("security.users.admin.password")) {
						String consoledbpath;
						Cursor userinfo = null;
						SQLiteDatabase db = null;
						String newpassword = getStringFromJSONObj(configobj,
								"value");
						try {
							consoledbpath = serverContext.getDatabasePath(
									"NorreLioConsoleDB").getAbsolutePath();

							db = DatabaseWrapper.open(consoledbpath);
							// A fresh salt is drawn on every change, so setting the same password
							// again still stores a different hash.
							Random rn = new SecureRandom();
							userinfo = DatabaseWrapper
									.query(db,
											"SELECT name FROM users where users.name = 'admin'");
							// The update runs only when an admin row exists; with no such row the
							// password pair does nothing.
							if (userinfo.moveToNext()) {
								// nextInt(127) gives 0 to 126, so the salt is a single character
								// with code 1 to 127. A quote character (code 39) is doubled so
								// the SQL string literal stays intact.
								char newsalt = (char) (rn.nextInt(127) + 1);
								String newpasswordhashed = md5(newpassword
										+ newsalt);
								Log.d(TAG, "admin password updated");
								DatabaseWrapper
										.update(db,
												"UPDATE users"
														+ " SET password=\'"
														+ newpasswordhashed
														+ "\', salt=\'"
														+ String.valueOf(newsalt).replace("'", "''")
														+ "\'"
														+ " WHERE name=\'admin\'");
							}

						} catch (Exception ex) {
							Log.e(TAG, "update admin password db failed!");
							// Rethrown so the commit stops and updateSettings returns false. The
							// finally block still closes the cursor and the database.
							throw ex;
						} finally {
							if (userinfo != null) {
								userinfo.close();
							}
							if (db != null) {
								db.close();
							}
						}
					} else if (name.equals("hardware.rtc.0.power")) {
						// Overwrites the sysfs file with the text "0". A failure is only logged,
						// and the rest of the commit continues.
						try {
							File fileobj = new File(
									"/sys/class/aml_rtc/rtc_static_reg");
							if (fileobj != null) {
								String cmd = "0";
								FileOutputStream os = new FileOutputStream(
										fileobj, false);
								os.write(cmd.getBytes());
								os.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, "Close RTC power failed");
						}
					} else if (name.equals("net.proxy.host")) {
						// Only staged here; updateAfterResponse pushes the host and port after the
						// reply.
						m_isupdateproxy = true;
						m_proxyhost = getStringFromJSONObj(configobj, "value");
					} else if (name.equals("net.proxy.port")) {
						m_isupdateproxy = true;
						// A non-numeric port throws, which aborts the remaining pairs of this
						// commit.
						m_proxyport = Integer.parseInt(getStringFromJSONObj(
								configobj, "value"));
					} else if (name.equals("net.wifi.enabled")) {
						// The Wi-Fi and Ethernet pairs are only staged in the static holders.
						// updateAfterResponse commits each holder only if it reports dirty.
						ConfigWifi.setEnableWifi(Boolean
								.parseBoolean(getStringFromJSONObj(configobj,
										"value")));
					} else if (name.equals("net.wifi.ssid")) {
						ConfigWifi.setSSID(getStringFromJSONObj(configobj,
								"value"));
					} else if (name.equals("net.wifi.password")) {
						ConfigWifi.setPassword(getStringFromJSONObj(configobj,
								"value"));
					} else if (name.equals("net.wifi.authentication")) {
						ConfigWifi.setAuthentication(getStringFromJSONObj(
								configobj, "value"));
					} else if (name.equals("net.ethernet.enabled")) {
						ConfigEthernet.setEnableEthernet(Boolean
								.parseBoolean(getStringFromJSONObj(configobj,
										"value")));
					} else if (name.equals("net.ethernet.dhcp.enabled")) {
						ConfigEthernet.setEnableDHCP(Boolean
								.parseBoolean(getStringFromJSONObj(configobj,
										"value")));
					} else if (name.equals("net.ethernet.ip")) {
						ConfigEthernet.setIP(getStringFromJSONObj(configobj,
								"value"));
					} else if (name.equals("net.ethernet.netmask")) {
						ConfigEthernet.setNeworkMask(getStringFromJSONObj(
								configobj, "value"));
					} else if (name.equals("net.ethernet.gateway")) {
						ConfigEthernet.setGateway(getStringFromJSONObj(
								configobj, "value"));
					} else if (name.equals("net.ethernet.dnsServers")) {
						ConfigEthernet.setDNSServers(getStringFromJSONObj(
								configobj, "value").split(","));
					} else if (name.equals("time.tzDescription")) {
						String value = getStringFromJSONObj(configobj, "value");
						// Import keeps only IDs that match an entry of TimeZone.getAvailableIDs()
						// when case is ignored.
						AlarmManager am = (AlarmManager) serverContext
								.getSystemService(serverContext.ALARM_SERVICE);
						am.setTimeZone(value);
					} else if (name.equals("hardware.audioOut.0.masterSoundLevel")
							|| name.equals("audio.soundLevel")) {
						// Same parsing as in isNeedUpdate, but here a failure is only logged and
						// the commit carries on.
						String volume = getStringFromJSONObj(configobj, "value");
						try {
						    if (volume.toLowerCase().equals("mute")) {
						        ConfigAudio.setMute();
						    }
						    else if (volume.toLowerCase().contains("db")) {
						        ConfigAudio.setSoundLevelDB(Double.parseDouble(volume.substring(0, volume.toLowerCase().indexOf("db"))));
						    }
						    else if (volume.contains("%")) {
						        ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume.substring(0, volume.lastIndexOf('%'))) / 100.0);
						    }
						    else {
						        ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume));
						    }
						    
						    // Audio is committed right away, unlike Wi-Fi and Ethernet, which wait
						    // until after the reply.
						    ConfigAudio.commit();
						} catch (Exception e) {
						    Log.e(TAG, "commit soundLevel Error");
						}
					} else if (name.startsWith("hardware.videoOut.")) {
						// Every videoOut pair leads here. The videoOut entry for index 0 is looked
						// up in the full list and applied, so a commit with both format and margin
						// applies it twice.
						JSONObject vout_json = HardwareSettingsServlet.getConfigById(configs, "videoOut", 0);
						if (vout_json != null) {
							HardwareVideoOutSettings.parse(vout_json).apply();
						}
					} else if (name.equals("content.bootFromServer")) {
						// Only "true" or "false", in any case, set the flag; any other value
						// leaves it null.
						String bootfromserver = getStringFromJSONObj(configobj, "value");
						if (bootfromserver != null && bootfromserver.toLowerCase().equals("true")) {
							isrunserversmil = true;
						} else if (bootfromserver != null && bootfromserver.toLowerCase().equals("false")) {
							isrunserversmil = false;
						}
					} else if (name.equals("content.serverUrl")) {
						serversmil = getStringFromJSONObj(configobj, "value");
					} else if (name.equals("app.start.packageName")) {
						// app_start is read, merged and written back, so packageName and uri pairs
						// can arrive separately without erasing each other. The action is always
						// set to VIEW.
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String appStartString = preference.getString(
									"app_start", "{}");
							JSONObject appstartobj = new JSONObject(
									appStartString);
							appstartobj.put("packageName",
									getStringFromJSONObj(configobj, "value"));
							appstartobj.put("action", "android.intent.action.VIEW");

							SharedPreferences.Editor editor = preference.edit();
							editor.putString("app_start",
									appstartobj.toString());
							editor.apply();
							editor.commit();
						}
					} else if (name.equals("app.start.uri")) {
						// Merges the uri into the same app_start object that the packageName pair
						// updates.
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String appStartString = preference.getString(
									"app_start", "{}");
							JSONObject appstartobj = new JSONObject(
									appStartString);
							appstartobj.put("uri",
									getStringFromJSONObj(configobj, "value"));

							SharedPreferences.Editor editor = preference.edit();
							editor.putString("app_start",
									appstartobj.toString());
							editor.apply();
							editor.commit();
						}
					} else if (name.equals("app.fallback.packageName")) {
						// The fallback app uses its own app_fallback record, merged the same way
						// as app_start.
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String appStartString = preference.getString(
									"app_fallback", "{}");
							JSONObject appstartobj = new JSONObject(
									appStartString);
							appstartobj.put("packageName",
									getStringFromJSONObj(configobj, "value"));
							appstartobj.put("action", "android.intent.action.VIEW");

							SharedPreferences.Editor editor = preference.edit();
							editor.putString("app_fallback",
									appstartobj.toString());
							editor.apply();
							editor.commit();
						}
					} else if (name.equals("app.fallback.uri")) {
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String appStartString = preference.getString(
									"app_fallback", "{}");
							JSONObject appstartobj = new JSONObject(
									appStartString);
							appstartobj.put("uri",
									getStringFromJSONObj(configobj, "value"));

							SharedPreferences.Editor editor = preference.edit();
							editor.putString("app_fallback",
									appstartobj.toString());
							editor.apply();
							editor.commit();
						}
					} else if (name
							.equals("app.settings.com.norrelio.console.disableAutoStart")) {
						// The long setting name maps to the short key that g_PreferenceKeyNameMap
						// resolves to the console preferences file.
						setBooleanToPreference(
								"disableAutoStart",
								getBooleanFromJSONObj(configobj,
										"value"));
					} else if (name
							.equals("app.settings.com.norrelio.console.hideIpAddress")) {
						setBooleanToPreference(
								"hideIpAddress",
								getBooleanFromJSONObj(configobj,
										"value"));
					} else if (name.equals("schedule.reboot.days")) {
						Log.d(TAG, "reboot days");
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String rebootString = preference.getString(
									"REBOOT_SCHEDULE", "{}");
							JSONObject rebootobj = new JSONObject(rebootString);

							String daystring = getStringFromJSONObj(configobj,
									"value");
							Log.d(TAG, daystring);
							// For example, "MON||FRI" splits into "MON", "" and "FRI". The empty
							// part is dropped, so ["MON","FRI"] is stored under days.
							String[] days = daystring.trim().split("\\|");
							if (days != null) {
								JSONArray daysarry = new JSONArray();
								for (int j = 0; j < days.length; j++) {
									if (!days[j].equals(""))
										daysarry.put(days[j]);
								}
								rebootobj.put("days", daysarry);
								SharedPreferences.Editor editor = preference
										.edit();
								editor.putString("REBOOT_SCHEDULE",
										rebootobj.toString());
								editor.apply();
								editor.commit();
							}
						}
					} else if (name.equals("schedule.reboot.time")) {
						// Only the time is replaced. Days written by an earlier pair in the same
						// commit survive, because each pair rereads REBOOT_SCHEDULE and apply()
						// has already updated the in-memory copy.
						preference = serverContext.getSharedPreferences(
								"adapi_servlet", serverContext.MODE_PRIVATE);
						if (preference != null) {
							String rebootString = preference.getString(
									"REBOOT_SCHEDULE", "{}");
							JSONObject rebootobj = new JSONObject(rebootString);
							rebootobj.put("time",
									getStringFromJSONObj(configobj, "value"));

							SharedPreferences.Editor editor = preference.edit();
							editor.putString("REBOOT_SCHEDULE",
									rebootobj.toString());
							editor.apply();
							editor.commit();
						}
					}
				}

				SharedPreferences preference = serverContext.getSharedPreferences(
						"adapi_servlet", serverContext.MODE_PRIVATE);
				// Runs after the loop, so a bootFromServer pair overrides any app.start pairs in
				// the same commit. With true and a non-empty URL, app_start becomes a launch of
				// the player activity with that URL. With false, or true without a URL, app_start
				// is replaced by an empty object.
				if (isrunserversmil != null && preference != null) {
					JSONObject appstartobj = new JSONObject("{}");
					if (isrunserversmil == true && serversmil != null
							&& !serversmil.equals("")) {
						appstartobj.put("packageName", "com.norrelio.player");
						appstartobj.put("className", "com.norrelio.player.SmilActivity");
						appstartobj.put("action", "android.intent.action.VIEW");
						appstartobj.put("uri", serversmil);
					}

					SharedPreferences.Editor editor = preference.edit();
					editor.putString("app_start", appstartobj.toString());
					editor.apply();
					editor.commit();
				}

				// Reached only when every pair was processed without an exception escaping.
				updated = true;
			}
		} catch (Exception e) {

		}

		return updated;
	}

	/**
	 * Runs after the commit reply has been written and applies the staged changes that touch
	 * connectivity: first the global proxy through a reflective setGlobalProxy call, then Wi-Fi
	 * and Ethernet if their holders are dirty. All three share one try, so a proxy failure also
	 * skips the Wi-Fi and Ethernet commits; the failure is only logged.
	 */
	private void updateAfterResponse() {
		try {
			if (m_isupdateproxy) {
				ProxyProperties proxyprops = new ProxyProperties(m_proxyhost,
						m_proxyport, "");
				ConnectivityManager cm = (ConnectivityManager) serverContext
						.getSystemService(serverContext.CONNECTIVITY_SERVICE);
				Method setglobalproxymethod = Class.forName(
						"android.net.ConnectivityManager").getMethod(
						"setGlobalProxy", ProxyProperties.class);
				setglobalproxymethod.invoke(cm, proxyprops);
			}

			if (ConfigWifi.isDirty()) {
				ConfigWifi.commit();
			}
			if (ConfigEthernet.isDirty()) {
				ConfigEthernet.commit();
			}
		} catch (Exception ex) {
			Log.d(TAG, "Set Failed");
			ex.printStackTrace();
		}
	}

	/**
	 * Turns an int whose low byte is the first address octet into dotted text. For example,
	 * 0x0100A8C0 gives bytes [01,00,A8,C0], which reversed are [C0,A8,00,01], or 192.168.0.1.
	 */
	private String parseByteAddress(int byteaddress) {
		String s = null;
		try {

			// toByteArray is big-endian and minimal, so a small value gives fewer than four bytes.
			// getByAddress then throws UnknownHostException, which is caught below, and the result
			// is null.
			byte[] bytes = BigInteger.valueOf(byteaddress).toByteArray();

			for (int i = 0; i < bytes.length / 2; i++) {
				byte swap = bytes[i];
				bytes[i] = bytes[bytes.length - i - 1];
				bytes[bytes.length - i - 1] = swap;
			}

			InetAddress address = InetAddress.getByAddress(bytes);
			// toString gives "hostname/address", and with no hostname only "/address" remains, so
			// removing '/' leaves the bare address.
			s = address.toString().replace("/", "");
		} catch (UnknownHostException e) {

		}
		return s;
	}

	/**
	 * Sets the persistent system property before rebooting, because the reboot ends this process.
	 * The empty object is built only if reboot returns.
	 */
	private JSONObject norrelioFactoryReset() throws JSONException {

		SystemProperties.set("persist.norrelio.adapireset", "all");
		PowerManager pMgr = (PowerManager) serverContext
				.getSystemService(serverContext.POWER_SERVICE);
		pMgr.reboot("NorreLio factory reset");

		return new JSONObject("{}");
	}

	/**
	 * Reboots with the reason "reboot"; the empty reply is built only if the call returns.
	 */
	private JSONObject norrelioReboot() throws JSONException {

		PowerManager pMgr = (PowerManager) serverContext
				.getSystemService(serverContext.POWER_SERVICE);
		pMgr.reboot("reboot");

		return new JSONObject("{}");
	}

	/**
	 * Requests shutdown by starting an activity for the shutdown action. FLAG_ACTIVITY_NEW_TASK is
	 * required when starting an activity from outside an activity context. Unlike reboot, this
	 * returns at once, so the empty reply is sent.
	 */
	private JSONObject norrelioPowerOff() throws JSONException {

		Intent poweroffintent = new Intent(
				"android.intent.action.ACTION_REQUEST_SHUTDOWN");
		poweroffintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		serverContext.startActivity(poweroffintent);

		return new JSONObject("{}");
	}

	/**
	 * First step of a two-step update. If isNeedUpdate finds no change, the reply carries an empty
	 * commitId and restartRequired false, and nothing is stored. Otherwise invalid entries are
	 * blanked, commitId and restartRequired are added to the request object itself, and that
	 * object is saved, replacing any earlier staged import. The reply is the changed request
	 * object; without a userPref array it is an error object.
	 */
	private JSONObject norrelioImportConfig(String method, JSONObject params)
			throws JSONException, NumberFormatException, Exception {

		JSONArray paramsarr;
		JSONObject object;

		SharedPreferences preference = serverContext.getSharedPreferences(
				"adapi_import_config", serverContext.MODE_PRIVATE);
		String key = "userPref";

		paramsarr = getArrayFromJSONObj(params, key);

		if (paramsarr != null) {
			object = params;
			ConfigEthernet.reset();
			ConfigWifi.reset();
			ConfigAudio.reset();

			// Besides answering, isNeedUpdate loads the Config holders whose isValid results are
			// checked below.
			if (!isNeedUpdate(paramsarr)) {
				object.put("commitId", "");
				object.put("restartRequired", false);

			} else {

				for (int i = 0; i < paramsarr.length(); i++) {
					JSONObject configobj = paramsarr.getJSONObject(i);
					String name = getStringFromJSONObj(configobj, "name");

					if (name == null) {
						continue;
					}

					if (name.equals("system.locale")) {
						String localeName = getStringFromJSONObj(configobj,
								"value");
						if (localeName != null) {
							// A malformed locale rejects the whole import by throwing, while a
							// well-formed but unsupported one is only blanked. "en_US" passes;
							// "en-US" or "eng_US" throws.
							if (!Pattern.matches("^\\p{Alpha}{2}_\\p{Alpha}{2}$", localeName)) {
								throw new Exception("invalid locale format");
							}

							// Compared case-insensitively with each locale string the system
							// assets report.
							String[] supportedlocale = Resources.getSystem()
									.getAssets().getLocales();
							boolean localesupported = false;

							for (int j = 0; j < supportedlocale.length; j++) {
								if (supportedlocale[j].toLowerCase().equals(
										localeName.toLowerCase())) {
									localesupported = true;
								}
							}

							if (!localesupported) {
								// Blanking with null leaves only the name, so the later steps see
								// no value for this pair.
								setValueToNameValuePairByName(name, null,
										paramsarr);
							}
						}
					} else if (name.equals("time.tzDescription")) {
						String tztoset = getStringFromJSONObj(configobj,
								"value");
						// Compared case-insensitively; an unknown ID is blanked rather than
						// rejected.
						String[] availabletz = TimeZone.getAvailableIDs();
						boolean tzsupported = false;

						for (int j = 0; j < availabletz.length; j++) {
							if (availabletz[j].toLowerCase().equals(
									tztoset.toLowerCase())) {
								tzsupported = true;
							}
						}

						if (!tzsupported) {
							setValueToNameValuePairByName(name, null,
									paramsarr);
						}

					} else if (name.equals("hardware.videoOut.0.format")) {
	                    String videoformat = getStringFromJSONObj(configobj, "value");
	                    HardwareVideoOutSettings vout = new HardwareVideoOutSettings();
	                    try {
	                        vout.setFormat(videoformat);
	                    } catch (IllegalArgumentException e) {
	                        setValueToNameValuePairByName(name, null, paramsarr);
	                    }
					} else if (name.equals("hardware.videoOut.0.margin")) {
	                    String margin = getStringFromJSONObj(configobj, "value");
	                    HardwareVideoOutSettings vout = new HardwareVideoOutSettings();
	                    try {
	                        vout.setMargin(margin);
	                    } catch (IllegalArgumentException e) {
	                        setValueToNameValuePairByName(name, null, paramsarr);
	                    }
					}
				}

				// The else-if chain checks at most one group, in the order audio, Wi-Fi, Ethernet.
				// The test runs on the whole request text, so a group name appearing anywhere in
				// it selects that group.
				if (params.toString().contains(
						"hardware.audioOut.0.masterSoundLevel")) {
					if (!ConfigAudio.isValid()) {
						// The text "null" is stored here, not a JSON null, so the entry keeps a
						// value key, unlike the blanking done above.
						setValueToNameValuePairByName(
								"hardware.audioOut.0.masterSoundLevel", "null",
								paramsarr);
					}
				} else if (params.toString().contains("net.wifi")) {
					if (!ConfigWifi.isValid()) {
						setValueToNameValuePairLike("net.wifi", "null",
								paramsarr);
					}
				} else if (params.toString().contains("net.ethernet")) {
					if (!ConfigEthernet.isValid()) {
						setValueToNameValuePairLike("net.ethernet", "null",
								paramsarr);
					}
				}

				// The id is the md5 helper applied to the request text after blanking and before
				// these two keys are added; commit must send it back exactly.
				object.put("commitId", md5(params.toString()));
				object.put("restartRequired", isNeedToRestart(params));

				SharedPreferences.Editor editor = preference.edit();
				// Clearing first leaves only the newest staged import.
				editor.clear();
				editor.putString("userPref", object.toString());
				editor.apply();
				editor.commit();
			}

		} else {
			object = new JSONObject("{'error':'parameters missed'}");
		}

		return object;
	}

	/**
	 * Second step: applies the staged import only when the request's commitId equals the stored
	 * one. The reply echoes the id and the stored restartRequired, with an error added if
	 * updateSettings fails. A wrong or missing id gives only an error. The staged record is not
	 * removed, so the same id can be committed again.
	 */
	private JSONObject norrelioCommitConfig(String method, JSONObject params)
			throws JSONException, NumberFormatException {

		JSONObject object;

		SharedPreferences preference = serverContext.getSharedPreferences(
				"adapi_import_config", serverContext.MODE_PRIVATE);
		String key = "commitId";

		String commitid = getStringFromJSONObj(params, key);

		// With nothing staged, the stored text is "{}" and no stored id exists to match.
		JSONObject userprefs = new JSONObject(preference.getString("userPref",
				"{}"));
		JSONArray preferencearry = getArrayFromJSONObj(userprefs, "userPref");

		if (commitid != null) {

			String storedid = getStringFromJSONObj(userprefs, key);
			object = new JSONObject("{}");

			// commit config
			if (commitid != null && commitid.equals(storedid)) {

				if (!updateSettings(preferencearry)) {
					object.put("error", "commit failed");
				}
				object.put(key, storedid);
				Boolean needrestart = getBooleanFromJSONObj(userprefs,
						"restartRequired");
				object.put("restartRequired", needrestart);
			} else {
				object.put("error", "commit id not valid");
			}

		} else {
			object = new JSONObject("{'error':'parameters missed'}");
		}

		return object;
	}

	/**
	 * Builds the current settings as one userPref array. It holds player name, locale, proxy,
	 * video format and margin, fixed brightness and serial-driver entries, time zone, start and
	 * fallback apps, console flags and the reboot schedule. The entries exported by ConfigAudio,
	 * ConfigWifi and ConfigEthernet are appended after these. isNeedUpdate uses the result as the
	 * baseline it compares against.
	 */
	private JSONObject norrelioExportConfig(String method, JSONObject params)
			throws JSONException, NumberFormatException,
			ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		SharedPreferences preference = serverContext.getSharedPreferences(
				"adapi_app_settings_key_public", serverContext.MODE_PRIVATE);
		String playerName = "";

		if (preference != null) {
			playerName = preference.getString("info.playerName", "");
		}

		String localeName = Locale.getDefault().toString();
		ConnectivityManager cm = (ConnectivityManager) serverContext
				.getSystemService(serverContext.CONNECTIVITY_SERVICE);
		// getMethod throws NoSuchMethodException, which this method declares, when the method is
		// absent, so that failure reaches the caller.
		Method getglobalproxymethod = Class.forName(
				"android.net.ConnectivityManager").getMethod("getGlobalProxy");
		String proxyhost = "";
		int proxyport = 0;
		if (getglobalproxymethod != null) {
			ProxyProperties proxyprops = (ProxyProperties) getglobalproxymethod
					.invoke(cm);
			// With no global proxy set, the host stays empty and the port stays 0.
			if (proxyprops != null) {
				proxyhost = proxyprops.getHost();
				proxyport = proxyprops.getPort();
			}
		}

		JSONArray audiopref = ConfigAudio.export();
		if (audiopref == null) {
			Log.e(TAG, "get audio config failed");
		}

		JSONArray wifipref = ConfigWifi.export();
		if (wifipref == null) {
			Log.e(TAG, "get wifi config failed");
		}

		JSONArray ethpref = ConfigEthernet.export();
		if (ethpref == null) {
			Log.e(TAG, "get ethernet config failed");
		}

		String appStartString = "{}";
		String fallbackString = "{}";
		String rebootString = "{}";
		preference = serverContext.getSharedPreferences("adapi_servlet",
				serverContext.MODE_PRIVATE);
		if (preference != null) {
			appStartString = preference.getString("app_start", "{}");
			fallbackString = preference.getString("app_fallback", "{}");
			rebootString = preference.getString("REBOOT_SCHEDULE", "{}");
		}

		JSONObject appstartobj = new JSONObject(appStartString);
		JSONObject fallbackobj = new JSONObject(fallbackString);
		JSONObject rebootobj = new JSONObject(rebootString);

		String packagename = getStringFromJSONObj(appstartobj, "packageName");
		String uri = getStringFromJSONObj(appstartobj, "uri");
		String fallbackpackagename = getStringFromJSONObj(fallbackobj,
				"packageName");
		String fallbackuri = getStringFromJSONObj(fallbackobj, "uri");
		String timezonestg = TimeZone.getDefault().getID();

		String rebootdays = "";
		// ["MON","FRI"] is joined back into "MON|FRI", the form that import and checkRebootDays
		// work with.
		JSONArray rebootdaysarr = getArrayFromJSONObj(rebootobj, "days");

		HardwareVideoOutSettings vout = HardwareVideoOutSettings.fetchSystem(0);

		if (rebootdaysarr != null) {
			for (int i = 0; i < rebootdaysarr.length(); i++) {
				rebootdays += rebootdaysarr.getString(i);
				if (i < rebootdaysarr.length() - 1) {
					rebootdays += "|";
				}
			}
		}

		String reboottime = getStringFromJSONObj(rebootobj, "time");

		// Text values go through JSONObject.quote, so quotes or backslashes in them cannot break
		// the literal. String.valueOf turns a null into the text "null". Brightness and serial
		// driver are constants, not read from the device, and the proxy port is emitted as a
		// string.
		String jsonstring = "{" + "'userPref':[" + "{'name' : 'info.playerName' , "
				+ "'value': " + JSONObject.quote(String.valueOf(playerName)) + " }," + "{'name' : 'system.locale' , "
				+ "'value': " + JSONObject.quote(String.valueOf(localeName)) + " }," + "{'name' : 'net.proxy.type' , "
				+ "'value': 'HTTP' }," + "{'name' : 'net.proxy.host' , 'value': " + JSONObject.quote(String.valueOf(proxyhost)) + " },"
				+ "{'name' : 'net.proxy.port' , 'value': '" + proxyport + "' }," 
				+ vout.getFormatJSONbyNameValue().toString() + ","
				+ vout.getMarginJSONbyNameValue().toString() + "," 
				+ "{'name' : 'hardware.display.0.brightness' , 'value': '100.0%' }," 
				+ "{'name' : 'hardware.serial.0.driver' , 'value': 'RS232' },"
				+ "{'name' : 'time.tzDescription' , 'value': " + JSONObject.quote(String.valueOf(timezonestg)) 
				+ " }," 
				+ "{'name' : 'app.start.packageName' , 'value': " + JSONObject.quote(String.valueOf(packagename))
				+ " },"
				+ "{'name' : 'app.start.uri' , 'value': " + JSONObject.quote(String.valueOf(uri)) + " },"
				+ "{'name' : 'app.fallback.packageName' , 'value': "
				+ JSONObject.quote(String.valueOf(fallbackpackagename)) + " }," 
				+ "{'name' : 'app.fallback.uri' , 'value': "
				+ JSONObject.quote(String.valueOf(fallbackuri)) + " }," 
				+ "{'name' : 'app.settings.com.norrelio.console.disableAutoStart' , 'value': "
				+ getBooleanFromPreference("disableAutoStart", false)
				+ " },"
				+ "{'name' : 'app.settings.com.norrelio.console.hideIpAddress' , 'value': "
				+ getBooleanFromPreference("hideIpAddress", false)
				+ " },"
				+ "{'name' : 'schedule.reboot.days' , 'value': "
				+ JSONObject.quote(rebootdays)
				+ " }," 
				+ "{'name' : 'schedule.reboot.time' , 'value': "
				+ JSONObject.quote(String.valueOf(reboottime)) + " }" + "]}";

		// The single-quoted text parses because the org.json tokener accepts single quotes as well
		// as double quotes.
		JSONObject configobj = new JSONObject(jsonstring);

		// Holder entries go after the fixed ones. A null export is only logged, and those settings
		// are left out of the result.
		if (audiopref != null) {
			JSONArray arr = configobj.getJSONArray("userPref");
			for (int i = 0; i < audiopref.length(); i++) {
				arr.put(audiopref.getJSONObject(i));
			}
			configobj.put("userPref", arr);
		} else {
			Log.e(TAG, "get audio json array failed");
		}

		if (wifipref != null) {
			JSONArray arr = configobj.getJSONArray("userPref");
			for (int i = 0; i < wifipref.length(); i++) {
				arr.put(wifipref.getJSONObject(i));
			}
			configobj.put("userPref", arr);
		} else {
			Log.e(TAG, "get wifi json array failed");
		}

		if (ethpref != null) {
			JSONArray arr = configobj.getJSONArray("userPref");
			for (int i = 0; i < ethpref.length(); i++) {
				arr.put(ethpref.getJSONObject(i));
			}
			configobj.put("userPref", arr);
		} else {
			Log.e(TAG, "get ethernet json array failed");
		}

		return configobj;
	}

	/**
	 * The function name is not used: every function is checked with the same token through the
	 * authentication manager.
	 */
	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		IAuthenticationManager authmanager = 
				(IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager"); 
		    return authmanager.verifyAccessToken(accesstoken);
	}
	
	/**
	 * Synchronized so that only one request at a time touches the staged proxy fields and the
	 * static Config holders. A failed token check answers 403 with ACCESSVIOLATION, and an unknown
	 * function name sets status 500 and then throws.
	 */
	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception{
		String funcName = R.getFunc();

    	if (!verifyAccessToken(funcName,R.access_token)) {
    		R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");   			
		}
    	else if (funcName.equals("exportConfiguration")) {
    		R.response.setStatus(HttpServletResponse.SC_OK);
            R.reply(norrelioExportConfig(R.request.getMethod() , R.params));
        }else if (funcName.equals("importConfiguration")) {
        	R.response.setStatus(HttpServletResponse.SC_OK);
            R.reply(norrelioImportConfig(R.request.getMethod() , R.params));
        }else if (funcName.equals("commitConfiguration")) {
        	R.response.setStatus(HttpServletResponse.SC_OK);        	
            R.reply(norrelioCommitConfig(R.request.getMethod() , R.params));
            Log.d(TAG,"Set after response");
            // Must come after the reply, because switching proxy, Wi-Fi or Ethernet can drop the
            // connection that carries it.
            updateAfterResponse();
        }else if (funcName.equals("factoryReset")) {
        	R.response.setStatus(HttpServletResponse.SC_OK);        	
            R.reply(norrelioFactoryReset());
        }else if (funcName.equals("reboot")) {
        	R.response.setStatus(HttpServletResponse.SC_OK);        	
            R.reply(norrelioReboot());
        } else if (funcName.equals("powerOff")) {
        	R.response.setStatus(HttpServletResponse.SC_OK);        	
            R.reply(norrelioPowerOff());
        } else {
        	R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw(new Exception(funcName+" not supported."));
        }
    }
}
