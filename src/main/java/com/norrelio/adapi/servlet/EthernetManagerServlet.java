/*
 * Exposes the platform EthernetManager as a set of named JSON functions. Each request must carry
 * an access token that the authentication manager accepts, otherwise it gets 403 and an
 * ACCESSVIOLATION body. The func name then selects one manager call, and its result is returned
 * through R.reply, with device and DHCP info first converted to JSON objects. handleRequest is
 * synchronized, so requests on one servlet instance run one at a time, and an unknown name throws.
 */
package com.norrelio.adapi.servlet;

import android.net.DhcpInfo;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EthernetManagerServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * A null info yields an empty object rather than an error.
	 */
	private JSONObject createJSONFromEthernetDevInfo(EthernetDevInfo inf)
			throws JSONException {
		JSONObject j = new JSONObject();
		if (inf != null) {
			j.put("connectMode", inf.getConnectMode());
			j.put("dnsAddr", inf.getDnsAddr());
			j.put("ifName", inf.getIfName());
			j.put("ipAddress", inf.getIpAddress());
			j.put("netMask", inf.getNetMask());
			j.put("routeAddr", inf.getRouteAddr());
		}
		return j;
	}

	/**
	 * DHCP addresses are copied as the int fields DhcpInfo holds, not as dotted strings.
	 */
	private JSONObject createJSONFromDhcpInfo(DhcpInfo inf)
			throws JSONException {
		JSONObject j = new JSONObject();
		if (inf != null) {
			j.put("dns1", inf.dns1);
			j.put("dns2", inf.dns2);
			j.put("gateway", inf.gateway);
			j.put("ipAddress", inf.ipAddress);
			j.put("leaseDuration", inf.leaseDuration);
			j.put("netmask", inf.netmask);
			j.put("serverAddress", inf.serverAddress);
		}
		return j;
	}

	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		IAuthenticationManager authmanager = (IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager");
		return authmanager.verifyAccessToken(accesstoken);
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException,
			IOException, Exception {
		String funcName = R.getFunc();		
		if(!verifyAccessToken(funcName, R.access_token)) {
			R.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}
		
		// The manager is fetched per request by the "ethernet" system service name.
		EthernetManager em = (EthernetManager) serverContext
		.getSystemService("ethernet");
		if (funcName.equals("ethConfigured")) {

			R.reply(em.ethConfigured());
		} else if (funcName.equals("ethSetDefaultConf")) {

			em.ethSetDefaultConf();
			R.reply();
		} else if (funcName.equals("getDeviceNameList")) {

			String[] dar = em.getDeviceNameList();
			JSONArray ar = new JSONArray();
			for (int i = 0; i < dar.length; i++)
				ar.put(dar[i]);
			R.reply(ar);
		} else if (funcName.equals("getEthState")) {

			R.reply(em.getEthState());
		} else if (funcName.equals("getSavedEthConfig")) {

			EthernetDevInfo inf = em.getSavedEthConfig();
			R.reply(createJSONFromEthernetDevInfo(inf));
		} else if (funcName.equals("getTotalInterface")) {

			R.reply(em.getTotalInterface());
		} else if (funcName.equals("isEthConfigured")) {

			R.reply(em.isEthConfigured());
		} else if (funcName.equals("isEthDeviceUp")) {

			R.reply(em.isEthDeviceUp());
		} else if (funcName.equals("getDhcpInfo")) {
			R.reply(createJSONFromDhcpInfo(em.getDhcpInfo()));
		}
		else if (funcName.equals("setEthEnabled")) {

			// enabled may be a JSON boolean or an integer, where any value above 0 enables: 0
			// disables and 2 enables, and anything else throws.
			Boolean bool_enabled = getBooleanFromJSONObj(R.params, "enabled");
			if (bool_enabled != null) {
				em.setEthEnabled(bool_enabled);
				R.reply();
			} else {
				Integer int_enabled = getIntFromJSONObj(R.params, "enabled");
				if (int_enabled == null) {
					throw new Exception(funcName + " value cannot be recognized.");
				}
				em.setEthEnabled(int_enabled > 0);
				R.reply();
			}
		} else if (funcName.equals("UpdateEthDevInfo")) {

			// The info object must be present, but each of its fields is optional; a missing or
			// non-string key leaves that setter uncalled and the rest still apply.
			EthernetDevInfo inf = new EthernetDevInfo();
			JSONObject edi = R.params.getJSONObject("info");
			try {
				inf.setConnectMode(edi.getString("connectMode"));
			} catch (Exception ignore_e) {
			}
			try {
				inf.setDnsAddr(edi.getString("dnsAddr"));
			} catch (Exception ignore_e) {
			}
			try {
				inf.setIfName(edi.getString("ifName"));
			} catch (Exception ignore_e) {
			}
			try {
				inf.setIpAddress(edi.getString("ipAddress"));
			} catch (Exception ignore_e) {
			}
			try {
				inf.setNetMask(edi.getString("netMask"));
			} catch (Exception ignore_e) {
			}
			try {
				inf.setRouteAddr(edi.getString("routeAddr"));
			} catch (Exception ignore_e) {
			}
			em.updateEthDevInfo(inf);
			R.reply();
		}
		else {
			// Unknown function names are thrown to the caller rather than answered here.
			throw new Exception(funcName + " not supported.");
		}
	}
}
