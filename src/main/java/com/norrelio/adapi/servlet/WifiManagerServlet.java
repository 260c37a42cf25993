/*
 * Maps named functions onto Android WifiManager calls, so an authorized caller can scan, read
 * connection, DHCP and scan details, and add, update, enable, disable or remove configured
 * networks. handleRequest checks the token, fetches the WifiManager from the server context and
 * dispatches on the function name. It takes arguments from the request params and replies with
 * each call's result, with objects converted by the createJSON overloads. For addNetwork and
 * updateNetwork, FillWifiConfiguration copies the request fields into a new WifiConfiguration, and
 * BitSet fields travel as ints through Int2BitSet and BitSet2Int. handleRequest is synchronized,
 * so requests run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagerServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Bit i of the int becomes bit i of the set; for example, 5 (binary 101) sets bits 0 and 2.
	 * Zero gives an empty set, and so does a negative int, because the loop condition fails at
	 * once.
	 */
	private BitSet Int2BitSet(int iv) {
		BitSet ov = new BitSet();
		int i = 0;
		while (iv > 0) {
			ov.set(i, ((iv & 1) == 1));
			iv >>= 1;
			i++;
		}
		return ov;
	}

	// bit i of the set becomes bit i of the int, the inverse of Int2BitSet
	private int BitSet2Int(BitSet iv) {
		int ov = 0;
		// length() is one past the highest set bit, so an empty set gives 0. For example, bits
		// {1,3} give 2 + 8 = 10.
		for (int i = 0; i < iv.length(); i++) {
			ov += (iv.get(i) ? 1 : 0) << i;
		}
		return ov;
	}

	private JSONObject createJSON(WifiInfo wi) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("BSSID", wi.getBSSID());
		// detailedState is derived from the supplicant state through WifiInfo.getDetailedStateOf
		// rather than read directly.
		j.put("detailedState", WifiInfo.getDetailedStateOf(wi.getSupplicantState()).toString());
		j.put("hiddenSSID", wi.getHiddenSSID());
		// ipAddress is sent as the int that WifiInfo returns, not as dotted text, and the DHCP
		// address fields below are ints in the same way.
		j.put("ipAddress", wi.getIpAddress());
		j.put("linkSpeed", wi.getLinkSpeed());
		j.put("macAddress", wi.getMacAddress());
		j.put("networkId", wi.getNetworkId());
		j.put("rssi", wi.getRssi());
		j.put("SSID", wi.getSSID());
		j.put("supplicantState", wi.getSupplicantState().toString());
		return j;
	}

	private JSONObject createJSON(DhcpInfo di) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("dns1", di.dns1);
		j.put("dns2", di.dns2);
		j.put("gateway", di.gateway);
		j.put("ipAddress", di.ipAddress);
		j.put("leaseDuration", di.leaseDuration);
		j.put("netMask", di.netmask);
		j.put("serverAddress", di.serverAddress);

		return j;
	}

	private JSONObject createJSON(ScanResult sr) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("BSSID", sr.BSSID);
		j.put("SSID", sr.SSID);
		j.put("capabilities", sr.capabilities);
		j.put("frequency", sr.frequency);
		j.put("level", sr.level);
		return j;
	}

	private JSONObject createJSON(WifiConfiguration wc) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("BSSID", wc.BSSID);
		j.put("SSID", wc.SSID);
		// Each allowed BitSet is sent as an int, the same encoding that FillWifiConfiguration
		// reads back through Int2BitSet.
		j.put("allowedAuthAlgorithms", BitSet2Int(wc.allowedAuthAlgorithms));
		j.put("allowedGroupCiphers", BitSet2Int(wc.allowedGroupCiphers));
		j.put("allowedKeyManagement", BitSet2Int(wc.allowedKeyManagement));
		j.put("allowedPairwiseCiphers", BitSet2Int(wc.allowedPairwiseCiphers));
		j.put("allowedProtocols", BitSet2Int(wc.allowedProtocols));
		j.put("hiddenSSID", wc.hiddenSSID);
		j.put("networkId", wc.networkId);
		j.put("preSharedKey", wc.preSharedKey);
		j.put("priority", wc.priority);
		j.put("status", wc.status);
		JSONArray ja = new JSONArray();
		// Every wepKeys slot is listed by index, so the array has wc.wepKeys.length entries.
		for (int i = 0; i < wc.wepKeys.length; i++) {
			ja.put(wc.wepKeys[i]);
		}
		j.put("wepKeys", ja);
		j.put("wepTxKeyIndex", wc.wepTxKeyIndex);

		return j;
	}

	private void FillWifiConfiguration(JSONObject jso, WifiConfiguration cfg) throws JSONException {
		// SSID is the only required field, and a missing one throws JSONException out of this
		// method. Each other field is optional: when it is absent or has the wrong type, its catch
		// leaves the WifiConfiguration default in place.
		cfg.SSID = jso.getString("SSID");
		try {
			cfg.BSSID = jso.getString("BSSID");
		} catch (JSONException e) {
		}
		try {
			cfg.allowedAuthAlgorithms = Int2BitSet(jso.getInt("allowedAuthAlgorithms"));
		} catch (JSONException e) {
		}
		try {
			cfg.allowedGroupCiphers = Int2BitSet(jso.getInt("allowedGroupCiphers"));
		} catch (JSONException e) {
		}
		try {
			cfg.allowedKeyManagement = Int2BitSet(jso.getInt("allowedKeyManagement"));
		} catch (JSONException e) {
		}
		try {
			cfg.allowedPairwiseCiphers = Int2BitSet(jso.getInt("allowedPairwiseCiphers"));
		} catch (JSONException e) {
		}
		try {
			cfg.allowedProtocols = Int2BitSet(jso.getInt("allowedProtocols"));
		} catch (JSONException e) {
		}
		try {
			cfg.hiddenSSID = jso.getBoolean("hiddenSSID");
		} catch (JSONException e) {
		}
		try {
			cfg.networkId = jso.getInt("networkId");
		} catch (JSONException e) {
		}
		try {
			cfg.preSharedKey = jso.getString("preSharedKey");
		} catch (JSONException e) {
		}
		try {
			cfg.priority = jso.getInt("priority");
		} catch (JSONException e) {
		}
		try {
			cfg.status = jso.getInt("status");
		} catch (JSONException e) {
		}
		try {
			JSONArray arr = jso.getJSONArray("wepKeys");

			for (int i = 0; i < arr.length(); i++) {
				// Keys are stored by position into the array the WifiConfiguration already holds,
				// so the JSON array must not be longer than it. Slots it does not reach keep their
				// earlier values.
				cfg.wepKeys[i] = arr.getString(i);
			}

		} catch (JSONException e) {
		}
		try {
			cfg.wepTxKeyIndex = jso.getInt("wepTxKeyIndex");
		} catch (JSONException e) {
		}
	}

	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		// Only the token is checked, and func is not used, so every function needs the same
		// access.
		IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
		return authmanager.verifyAccessToken(accesstoken);
	}

	@Override
	synchronized public void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		String funcName = R.getFunc();
		if (!verifyAccessToken(funcName, R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
		} else {
			// The WifiManager is fetched for each request and only after the token check, so a
			// rejected request never touches it.
			WifiManager wfm = (WifiManager) serverContext.getSystemService(Context.WIFI_SERVICE);
			// return boolean start (scan)
			if (funcName.equals("startScan")) {
				R.reply(wfm.startScan());
				// return boolean isWifiEnabled
			} else if (funcName.equals("isWifiEnabled")) {
				R.reply(wfm.isWifiEnabled());
				// return boolean disconnect()
			} else if (funcName.equals("disconnect")) {
				R.reply(wfm.disconnect());
				// return int calculateSignalLevel(int rssi, int numLevels)
			} else if (funcName.equals("calculateSignalLevel")) {
				// The param is named numLevel here, and the result is a level from 0 to numLevel
				// minus 1.
				R.reply(WifiManager.calculateSignalLevel(R.params.getInt("rssi"), R.params.getInt("numLevel"))
						);
				// return int compareSignalLevel(int rssiA, int rssiB)
			} else if (funcName.equals("compareSignalLevel")) {
				// The result is negative when rssiA is the weaker signal, 0 when they are equal,
				// and positive when rssiA is stronger.
				R.reply(WifiManager.compareSignalLevel(R.params.getInt("rssiA"), R.params.getInt("rssiB")));
				// return int getWifiState()
			} else if (funcName.equals("getWifiState")) {
				R.reply(wfm.getWifiState());
				// return boolean enableNetwork(int netId(networkid),
				// boolean disableOthers)
			} else if (funcName.equals("enableNetwork")) {
				R.reply(wfm.enableNetwork(R.params.getInt("netId"), R.params.getBoolean("disableOthers")));
				// return boolean removeNetwork(int netId(networkid))
			} else if (funcName.equals("removeNetwork")) {
				R.reply(wfm.removeNetwork(R.params.getInt("netId")));
				// return boolean disableNetwork(int netId(networkid))
			} else if (funcName.equals("disableNetwork")) {
				R.reply(wfm.disableNetwork(R.params.getInt("netId")));
				// return boolean pingSupplicant()
			} else if (funcName.equals("pingSupplicant")) {
				R.reply(wfm.pingSupplicant());
				// return boolean reassociate()
			} else if (funcName.equals("reassociate")) {
				R.reply(wfm.reassociate());
				// return boolean reconnect()
			} else if (funcName.equals("reconnect")) {
				R.reply(wfm.reconnect());
				// return boolean saveConfiguration()
			} else if (funcName.equals("saveConfiguration")) {
				R.reply(wfm.saveConfiguration());
				// return boolean setWifiEnabled(boolean enabled)
			} else if (funcName.equals("setWifiEnabled")) {
				R.reply(wfm.setWifiEnabled(R.params.getBoolean("enabled")));
				// return int addNetwork(WifiConfiguration config)
			} else if (funcName.equals("addNetwork")) {
				WifiConfiguration cfg = new WifiConfiguration();
				FillWifiConfiguration(R.params, cfg);

				// addNetwork returns the new network id, or -1 on failure. That id can then be
				// passed as netId to enableNetwork.
				R.reply(wfm.addNetwork(cfg));
				// return int updateNetwork(WifiConfiguration config)
			} else if (funcName.equals("updateNetwork")) {
				// updateNetwork picks the stored network by cfg.networkId, which is filled from
				// the "networkId" param.
				WifiConfiguration cfg = new WifiConfiguration();
				FillWifiConfiguration(R.params, cfg);
				R.reply(wfm.updateNetwork(cfg));
				// return WifiInfo getConnectionInfo()
			} else if (funcName.equals("getConnectionInfo")) {
				R.reply(createJSON(wfm.getConnectionInfo()));
				// return DhcpInfo getDhcpInfo()
			} else if (funcName.equals("getDhcpInfo")) {
				R.reply(createJSON(wfm.getDhcpInfo()));
				// return List<ScanResult> getScanResults()
			} else if (funcName.equals("getScanResults")) {
				Iterator<ScanResult> it = wfm.getScanResults().iterator();
				JSONArray ja = new JSONArray();

				while (it.hasNext()) {
					ja.put(createJSON(it.next()));
				}

				R.reply(ja);
				// return List<WifiConfiguration> getConfiguredNetworks()
			} else if (funcName.equals("getConfiguredNetworks")) {
				List<WifiConfiguration> configured = wfm.getConfiguredNetworks();
				// A null list is treated as empty, so the reply is then an empty JSON array.
				if (configured == null) configured = Collections.emptyList();
				Iterator<WifiConfiguration> it = configured.iterator();
				JSONArray ja = new JSONArray();

				while (it.hasNext()) {
					ja.put(createJSON(it.next()));
				}

				R.reply(ja);
			} else {
				// Unknown names throw only after the token check, so an invalid token gets 403
				// even for a function that is not supported.
				throw new Exception(funcName + " not supported.");
			}
		}
	}
}
