/*
 * Lists console users, and reads or resets one user's password, in the users table of the
 * NorreLioConsoleDB database, for callers that pass the access-token check. handleRequest treats
 * list as the listing function and any other function name as a user name, then acts on the HTTP
 * method. GET returns the name if the user exists; POST replaces the stored password hash and
 * salt. Each operation opens its own database handle and closes the cursor and database in
 * finally, so no connection is shared between requests.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityUserServlet extends AdapiServlet {

  private final String TAG = "SecurityUserServlet";

  private JSONArray norrelioListUser(JSONObject param) throws SQLiteException,
      JSONException {
    JSONArray userlist = null;
    SQLiteDatabase db = null;
    Cursor userinfo = null;
    try {
      userlist = new JSONArray();

      String consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB")
          .getAbsolutePath();
      db = DatabaseWrapper.open(consoledbpath);

      userinfo = DatabaseWrapper
          .query(db, "SELECT name FROM users");
      while (userinfo.moveToNext()) {
        String username = userinfo.getString(0);

        JSONObject nameobj = new JSONObject();
        nameobj.put("name", username);
        userlist.put(nameobj);
      }
    } catch (Throwable e) {
      // on failure the users collected so far are returned
    } finally {
      if (userinfo != null) {
        userinfo.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return userlist;
  }

  public JSONObject norrelioUserSetting(String httpmethod, String username,
      JSONObject params) throws SQLiteException, JSONException {
    JSONObject userinfoobj;
    if (httpmethod.toUpperCase().equals("GET")) {
      SQLiteDatabase db = null;
      userinfoobj = new JSONObject();
      Cursor userinfo = null;
      try {
        String consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB")
            .getAbsolutePath();
        db = DatabaseWrapper.open(consoledbpath);

        userinfo = DatabaseWrapper
            .query(db, "SELECT name FROM users where users.name = "
                + DatabaseUtils.sqlEscapeString(username));
        // An unknown user gives an empty object, not an error.
        if (userinfo.moveToNext()) {
          userinfoobj.put("name", userinfo.getString(0));
        }
      } catch (Throwable e) {
        // on failure the result built so far is returned
      } finally {
        if (userinfo != null) {
          userinfo.close();
        }
        if (db != null) {
          db.close();
        }
      }
    } else if (httpmethod.toUpperCase().equals("POST")) {
      SQLiteDatabase db = null;
      Cursor userinfo = null;
      // The result starts as the no-such-user error and is replaced only when the row is found and
      // updated.
      userinfoobj = new JSONObject("{'error':'no such user'}");
      try {
        String newpassword = getStringFromJSONObj(params, "password");

        String consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB")
            .getAbsolutePath();
        db = DatabaseWrapper.open(consoledbpath);
        Random rn = new SecureRandom();

        userinfo = DatabaseWrapper.query(db,
            "SELECT name FROM users where users.name = "
                + DatabaseUtils.sqlEscapeString(username));
        if (userinfo.moveToNext()) {
          // nextInt(127) gives 0 to 126, so after adding one the salt is a single character with
          // code 1 to 127, never NUL. The same character is appended to the password before md5
          // and stored in the salt column.
          char newsalt = (char) (rn.nextInt(127) + 1);
          String newpasswordhashed = md5(newpassword + newsalt);
          Log.d(TAG, "password updated for user: " + username);

          DatabaseWrapper.update(db, "UPDATE users SET password="
              + DatabaseUtils.sqlEscapeString(newpasswordhashed) + ", salt="
              + DatabaseUtils.sqlEscapeString(String.valueOf(newsalt)) + " WHERE name="
              + DatabaseUtils.sqlEscapeString(username));
          userinfoobj = new JSONObject().put("name", username);
        }
      } catch (Throwable e) {
        // Any failure replies with its message. String.valueOf turns a null message into the text
        // "null".
        userinfoobj = new JSONObject().put("error", String.valueOf(e.getMessage()));
      } finally {
        if (userinfo != null) {
          userinfo.close();
        }
        if (db != null) {
          db.close();
        }
      }
    } else {
      // Methods other than GET and POST get the same no-such-user error.
      userinfoobj = new JSONObject("{'error':'no such user'}");
    }
    return userinfoobj;
  }

  @Override
  public boolean verifyAccessToken(String func, String accesstoken) {
    IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory
        .getMananger("AuthenticationManager");
    return authmanager.verifyAccessToken(accesstoken);
  }

  @Override
  public synchronized void handleRequest(NorreLioRequest R) throws SQLiteException,
      JSONException, IOException, Exception {
    String funcName = R.getFunc();
    if (!verifyAccessToken(funcName, R.access_token)) {
      R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      R.reply("{'error':'ACCESSVIOLATION'}");
    } else if (funcName.equals("list")) {
      R.reply(norrelioListUser(R.params));
    } else {
      // The function name is used as the user name, so a user named list is taken by the listing
      // branch instead.
      String username = funcName;
      R.reply(norrelioUserSetting(R.request.getMethod(), username, R.params));
    }
  }
}
