/*
 * Serves media listings over HTTP. The list function returns every volume description stored as
 * JSON strings in the adapi_media_list preferences. Any other function lists one directory inside
 * a stored volume. handleRequest admits requests addressed to localhost from a loopback client;
 * all others need a valid access token. The volume ids are the preference keys, and the path field
 * of each value names the directory that requested paths must stay inside.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaAccessServlet extends AdapiServlet {

  private final String MEDIA_PREFERENCE = "media_prefs";
  private final String VOLUMES = "media_volumes";

  private JSONObject norrelioListMedia(JSONObject param) throws JSONException,
      IOException {
    SharedPreferences preference = serverContext
        .getSharedPreferences("adapi_media_list",
            Context.MODE_PRIVATE);
    if (preference == null) {
      Log.d("preference", "isnull");
    }

    JSONArray media = new JSONArray();
    // A value that is not a string holding a JSON object is skipped, so one malformed volume never
    // stops the listing.
    Map<String, ?> medialist = preference.getAll();
    JSONObject mediaobj;
    for (Map.Entry<String, ?> entry : medialist.entrySet()) {
      try {
        mediaobj = new JSONObject((String) entry.getValue());
        media.put(mediaobj);
      } catch (Exception e) {
        continue;
      }
    }
    return new JSONObject().put("media", media);
  }

  private JSONObject norrelioListMediaContent(String volumeid, String path, NorreLioRequest R)
      throws JSONException, IOException {
    SharedPreferences preference = serverContext
        .getSharedPreferences("adapi_media_list",
            Context.MODE_PRIVATE);
    if (preference == null) {
      Log.d("preference", "isnull");
    }

    String volumename = null;
    try {
      // A missing id reads as {}. getString then throws, volumename stays null, and the request
      // ends in the 404 below.
      JSONObject volume = new JSONObject(preference.getString(volumeid,
          "{}"));
      volumename = volume.getString("path");
    } catch (Exception e) {
    }
    if (volumename != null) {

      File volumefile = new File(volumename);
      if (volumefile != null) {

        File fullpath = new File(volumefile, path);
        // The canonical-path prefix test rejects targets that resolve outside the volume, such as
        // through ../ segments or symbolic links. Missing, unreadable and non-directory targets
        // get the same 404 and empty object.
        if (fullpath == null || !fullpath.exists() || !fullpath.isDirectory() || !fullpath.canRead()
            || !fullpath.getCanonicalFile().toPath().startsWith(volumefile.getCanonicalFile().toPath())) {
          R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          return new JSONObject("{}");
        }

        String[] filenames = fullpath.list();
        JSONObject object = new JSONObject();
        JSONArray dirlist = new JSONArray();
        JSONArray filelist = new JSONArray();
        for (int i = 0; i < filenames.length; i++) {
          // Names starting with a dot are left out of both lists.
          if (filenames[i].startsWith(".")) {
            continue;
          }
          File fileinlist = new File(fullpath, filenames[i]);
          // Entries are split into dirs and files by a separate isDirectory check on each name.
          if (fileinlist.isDirectory()) {
            dirlist.put(filenames[i]);
          } else {
            filelist.put(filenames[i]);
          }
        }

        object.put("files", filelist);
        object.put("dirs", dirlist);
        return object;
      }
    }

    R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    return new JSONObject("{}");
  }

  @Override
  public boolean verifyAccessToken(String func, String accesstoken) {
    IAuthenticationManager authmanager = ((IAuthenticationManager) ManagerFactory
        .getMananger("AuthenticationManager"));
    return authmanager.verifyAccessToken(accesstoken);
  }

  @Override
  public void handleRequest(NorreLioRequest R) throws JSONException, IOException,
      Exception {
    String funcName = R.getFunc();

    URL requesturl = new URL(R.request.getRequestURL().toString());
    // With a limit of 5, everything after the fourth slash stays in one piece. For example,
    // /x/y/vol1/a/b gives items[3] = vol1 and items[4] = a/b, inner slash included.
    String[] items = requesturl.getPath().split("/", 5);

    // A request needs no token only when it is addressed to localhost and also comes from a
    // loopback client.
    if (!(requesturl.getHost().toLowerCase().equals("localhost") && isLoopbackClient(R))
        && !verifyAccessToken(funcName, R.access_token)) {
      R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    if (funcName.equals("list")) {
      R.reply(norrelioListMedia(R.params));
    } else {
      // The fourth path segment is the volume id. With no fifth segment, data stays empty and the
      // volume root is listed.
      String id = items[3];
      String data = "";
      if (items.length == 5) {
        data = items[4];
        try {
          // If decoding fails, the raw segment is kept.
          data = URLDecoder.decode(data, "UTF-8");
        } catch (Exception e) {
        }
      }
      Log.d("items", id + "/" + data);
      R.reply(norrelioListMediaContent(id, data, R));
    }
  }
}
