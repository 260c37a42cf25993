/*
 * Answers four read-only functions (modelInfo, playerInfo, firmwareInfo and storageInfo) with JSON
 * describing the device, once the authentication manager accepts the caller's access token. The
 * first three build JSON as text from system properties under the "ro.adapi." prefix and then
 * parse that text with JSONObject. Comma-separated property values become JSON string arrays
 * through parseArrayValue. Storage info instead takes StatFs sizes for the data directory and,
 * when it is mounted, for external storage, and sorts the external medium by the block device that
 * /proc/mounts lists for its mount point. Any other function name throws an exception.
 */
package com.norrelio.adapi.servlet;

import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoServlet extends AdapiServlet {
	private String getNorrelioReadOnlyProperty(String key) {
		String ret = SystemProperties.get("ro.adapi." + key);
		// A null from SystemProperties becomes an empty string, so the JSON text built by the
		// callers holds "" instead of the word null.
		return ret == null ? "" : ret;
	}

	private String parseArrayValue(String commaseparated) {
		String ret = "";
		// An empty input yields no elements, because splitting "" would give one empty element and
		// produce a lone quoted empty string.
		String[] valuearray = commaseparated.isEmpty() ? new String[0] : commaseparated.split(",");

		if (valuearray != null && valuearray.length > 0) {
			for (int i = 0; i < valuearray.length; i++) {
				// Each element is wrapped in double quotes and joined with commas. For example,
				// a,b gives "a","b", and an empty value gives an empty string, so the caller's
				// brackets make [].
				ret += "\"" + valuearray[i] + "\"";
				if (i < (valuearray.length - 1)) {
					ret += ",";
				}
			}
		}

		return ret;
	}

	private JSONObject norrelioGetModelInfo() throws JSONException {
		String optionstring = this.parseArrayValue(getNorrelioReadOnlyProperty("options"));
		// The options text is inserted without quotes because parseArrayValue has already quoted
		// each element. Every other value is placed between the quotes written here.
		String responsejson = ("{ \"manufacturer\": \"" + getNorrelioReadOnlyProperty("manufacturer") + "\", \"manufacturerURL\": \""
				+ getNorrelioReadOnlyProperty("manufacturerURL") + "\", \"modelName\" :  \"" + getNorrelioReadOnlyProperty("modelName")
				+ "\", \"modelDescription\" :  \"" + getNorrelioReadOnlyProperty("modelDescription") + "\", \"modelURL\":  \""
				+ getNorrelioReadOnlyProperty("modelURL") + "\", \"PCB\":  \"" + getNorrelioReadOnlyProperty("PCB")
				+ "\", \"PCBRevision\" :  \"" + getNorrelioReadOnlyProperty("PCBRevision") + "\", \"licenseModel\":  \""
				+ getNorrelioReadOnlyProperty("licenseModel") + "\", \"options\" : [ " + optionstring + " ]}");
		return new JSONObject(responsejson);
	}

	private JSONObject norrelioGetPlayerInfo() throws JSONException {
		String factorydefaultstring = this.parseArrayValue(getNorrelioReadOnlyProperty("factoryDefaults"));
		String responsejson = ("{\"playerId\": \"" + getNorrelioReadOnlyProperty("playerId") + "\", \"serialNumber\": \""
				+ getNorrelioReadOnlyProperty("serialNumber") + "\", " + "\"factoryDefaults\": [ " + factorydefaultstring + " ]}");

		return new JSONObject(responsejson);
	}

	private JSONObject norrelioGetFWInfo() throws JSONException {
		String responsejson = "{\"family\": \"" + getNorrelioReadOnlyProperty("family") + "\", \"firmwareVersion\": \""
				+ getNorrelioReadOnlyProperty("firmwareVersion") + "\" }";
		return new JSONObject(responsejson);
	}

	private JSONArray norrelioGetStorageInfo() throws JSONException {
		JSONArray infos = new JSONArray();
		// Entry id 0 always describes the data directory and is added even when there is no
		// external storage.
		JSONObject internalInfo = getSpaceInfoJSON(Environment.getDataDirectory().getPath());
		internalInfo.put("id", 0);
		internalInfo.put("storageType", "data");
		internalInfo.put("mediaType", "builtin");
		infos.put(internalInfo);
		// External storage is reported as id 1 only while its state is MEDIA_MOUNTED, so the array
		// holds one or two entries.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final String mounted_dir = Environment.getExternalStorageDirectory().getPath();
			// the mounted device tells whether external storage is built-in or an SD card
			String mounted_dev = getMountedDevice(mounted_dir);
			JSONObject externalInfo = getSpaceInfoJSON(mounted_dir);
			externalInfo.put("id", 1);
			externalInfo.put("storageType", "external");
			String media_type = "";
			// A device under /dev/block/sd maps to builtin and one under /dev/block/cardblksd maps
			// to SD. A null or any other device leaves mediaType as an empty string.
			if (mounted_dev != null && mounted_dev.startsWith("/dev/block/sd")) {
				media_type = "builtin";
			} else if (mounted_dev != null && mounted_dev.startsWith("/dev/block/cardblksd")) {
				media_type = "SD";
			}
			externalInfo.put("mediaType", media_type);
			infos.put(externalInfo);
		}
		return infos;
	}

	/**
	 * Returns the device that the given directory is mounted from, as listed
	 * in /proc/mounts.
	 * 
	 * @param mount_dir
	 *            the mounted directory
	 * @return the device path, or null if it could not be found
	 */
	private static String getMountedDevice(String mount_dir) {
		String proc_mount_str = null;
		String mountedDevice = null;
		try {
			FileInputStream fs = new FileInputStream("/proc/mounts");
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// The first /proc/mounts line whose mount point is the directory is used.
			while ((strLine = br.readLine()) != null) {
				// The spaces around the directory keep /mnt/sdcard from matching a line for
				// /mnt/sdcard2, since /proc/mounts separates its fields with spaces.
				if (strLine.contains(" " + mount_dir + " ")) {
					proc_mount_str = strLine;
					break;
				}
			}
			in.close();
			// If no line matches, the method returns null, and it does the same when opening or
			// reading the file throws.
			if (proc_mount_str == null)
				return mountedDevice;
		} catch (Exception e) {
			e.printStackTrace();
			return mountedDevice;
		}

		// The device is the first space-separated field; for example, "/dev/block/sda1 /mnt/sdcard
		// vfat ..." yields /dev/block/sda1. indexOf finds a space here because the matched line
		// contains one.
		mountedDevice = proc_mount_str.substring(0, proc_mount_str.indexOf(' '));
		return mountedDevice;
	}

	private static JSONObject getSpaceInfoJSON(String mount_dir) throws JSONException {
		JSONObject json = new JSONObject();
		StatFs fs = new StatFs(mount_dir);
		// The sizes are multiplied as long values so the byte counts cannot overflow int. capacity
		// counts all blocks, while freeSpace counts only the blocks available to applications.
		long block_size = fs.getBlockSize();
		long total_blocks = fs.getBlockCount();
		long free_blocks = fs.getAvailableBlocks();

		json.put("capacity", block_size * total_blocks);
		json.put("freeSpace", block_size * free_blocks);
		return json;
	}

	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		// Only the token goes to the authentication manager, so every function faces the same
		// check and func is not used.
		IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
		return authmanager.verifyAccessToken(accesstoken);
	}

	@Override
	public void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		String funcName = R.getFunc();
		// A rejected token gets an error object in the reply rather than an exception. The reply's
		// single quotes are accepted by JSONObject's parser.
		if (!verifyAccessToken(funcName, R.access_token)) {
			R.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
		} else if (funcName.equals("modelInfo")) {
			R.reply(norrelioGetModelInfo());
		} else if (funcName.equals("playerInfo")) {
			R.reply(norrelioGetPlayerInfo());
		} else if (funcName.equals("firmwareInfo")) {
			R.reply(norrelioGetFWInfo());
		} else if (funcName.equals("storageInfo")) {
			R.reply(norrelioGetStorageInfo());
		} else {
			// Unknown names are reached only after the token check, so a bad token gets the error
			// reply even for a function that is not supported.
			throw new Exception(funcName + " not supported.");
		}
	}
}
