/*
 * Lets authorized callers list every time zone ID and read the details of the default zone or of a
 * zone given by ID. createJSON turns a TimeZone into an object holding its ID, DST savings and raw
 * offset, plus short and long display names in the default locale. Each set of names is a
 * two-element array, with the standard name first and the daylight name second. handleRequest is
 * synchronized, so requests run one at a time.
 */
package com.norrelio.adapi.servlet;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
		return authmanager.verifyAccessToken(accesstoken);
	}

	private JSONObject createJSON(TimeZone tz) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("ID", tz.getID());
		// Both values are milliseconds. For example, UTC-5 has rawOffset -18000000, and
		// getDSTSavings is 0 for zones without daylight time.
		j.put("DSTSavings", tz.getDSTSavings());
		j.put("rawOffset", tz.getRawOffset());

		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		// Index 0 holds the standard-time name and index 1 the daylight name. For America/New_York
		// in an English locale, SHORT is ["EST","EDT"].
		ja.put(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
		ja.put(tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault()));

		System.out.println("time zone:" + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
		System.out.println("time zone:" + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
		jo.put("SHORT", ja);

		JSONArray ja1 = new JSONArray();
		ja1.put(tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault()));
		ja1.put(tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()));
		jo.put("LONG", ja1);
		j.put("displayName", jo);
		return j;
	}

	@Override
	synchronized public void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		String funcName = R.getFunc();
		if (!verifyAccessToken(funcName, R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
		} else if (funcName.equals("getAvailableIDs")) {
			String[] IDs = TimeZone.getAvailableIDs();
			JSONArray rst = new JSONArray();
			for (int i = 0; i < IDs.length; i++) {
				rst.put(IDs[i]);
			}
			R.reply(rst);
		} else if (funcName.equals("getDefault")) {
			R.reply(createJSON(TimeZone.getDefault()));
		} else if (funcName.equals("getTimeZone")) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown ID
			// is answered with GMT's details and not an error.
			R.reply(createJSON(TimeZone.getTimeZone(R.params.getString("ID"))));
		} else {
			throw new Exception(funcName + " not supported.");
		}
	}
}
