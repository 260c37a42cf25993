/*
 * Lets token-holding callers read and write Android secure settings by name. getString replies
 * with the value stored under the requested name. putString replies with the boolean result of
 * Settings.Secure.putString. Both use the server's content resolver, and the synchronized
 * handleRequest runs the calls one at a time.
 */
package com.norrelio.adapi.servlet;

import android.provider.Settings;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SecureSettingsServlet extends AdapiServlet {

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  public boolean verifyAccessToken(String func, String accesstoken) {
    IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
    return authmanager.verifyAccessToken(accesstoken);
  }

  @Override
  public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
    String funcName = R.getFunc();

    if (!verifyAccessToken(funcName, R.access_token)) {
      R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      R.reply("{'error':'ACCESSVIOLATION'}");
    } else if (funcName.equals("getString")) {
      String name = R.params.getString("name");
      // Appending "" turns a null value into the text null, so a missing setting is returned as
      // the string "null".
      R.reply(name, Settings.Secure.getString(this.serverContext.getContentResolver(), name)+"");
    } else if (funcName.equals("putString")) {
      R.reply(Settings.Secure.putString(this.serverContext.getContentResolver(), R.params.getString("name"), R.params.getString("value")));
    } else {
      // Function names other than getString and putString end in an exception.
      throw new Exception(funcName + " not supported.");
    }
  }
}
