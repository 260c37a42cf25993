/*
 * Stores and returns a reboot schedule for the reboot function, for callers that pass the
 * access-token check. The schedule is kept as a JSON string under REBOOT_SCHEDULE in the
 * adapi_servlet preferences. handleRequest is synchronized, so requests on this servlet instance
 * do not interleave reads and writes of that entry.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTaskServlet extends AdapiServlet {

  private static final String TAG = "ScheduleTaskServlet";
  private static final boolean DEBUG = true;

  private static void logd(String msg) {
    if (ScheduleTaskServlet.DEBUG) {
      Log.d(ScheduleTaskServlet.TAG, msg);
    }
  }
  private JSONObject norrelioScheduleReboot(String method, JSONObject schedule) throws JSONException {
    /* GET returns the stored reboot schedule, any other method stores the given one */
    JSONObject ret = null;
    SharedPreferences preference = this.serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
    if (preference == null) {
      ret = new JSONObject("{'error':'SharedPreferences is not found'}");
    } else if ("GET".equals(method.toUpperCase())) {
      // A GET with nothing stored returns an empty object.
      ret = new JSONObject(preference.getString("REBOOT_SCHEDULE", "{}"));
    } else {
      // For any method other than GET, the request params replace the stored schedule, and ret
      // stays null.
      SharedPreferences.Editor editor = preference.edit();
      editor.putString("REBOOT_SCHEDULE", schedule.toString());
      editor.apply();
      editor.commit();
    }
    return ret;
  }

  @Override
  public boolean verifyAccessToken(String func, String accesstoken) {
    IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory
        .getMananger("AuthenticationManager");
    return authmanager.verifyAccessToken(accesstoken);
  }

  @Override
  public synchronized void handleRequest(NorreLioRequest R) throws JSONException,
      IOException, Exception {
    String funcName = R.getFunc();
    if (!verifyAccessToken(funcName, R.access_token)) {
      R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      R.reply("{'error':'ACCESSVIOLATION'}");
    } else if (funcName.equals("reboot")) {
      R.response.setStatus(HttpServletResponse.SC_OK);
      R.reply(norrelioScheduleReboot(R.request.getMethod(), R.params));
    } else {
      // Unknown functions get status 500, which is set before the exception is thrown.
      R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      throw new Exception(funcName + " not supported.");
    }
  }
}
