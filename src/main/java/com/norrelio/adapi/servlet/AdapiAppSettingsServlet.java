/*
 * Exposes named groups of typed settings over HTTP, each group kept in its own SharedPreferences
 * file named with a fixed prefix plus the URL-encoded key. handleRequest checks the access token,
 * then reads the path segment before the function. When that segment is settings, the function is
 * list, new or delete on whole keys. Otherwise the segment is the key, and the function is an
 * operation on its settings or the name of one setting. A key counts as existing only when its
 * preferences file is on disk, which norrelioSettings checks before any operation.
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
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppSettingsServlet extends AdapiServlet {
    /**
     * false makes Logd a no-op; Loge always logs.
     */
    private static final boolean DEBUG = false;

    private static final String TAG = "AdapiAppSettingsServlet";
    private static final String KEY_DOES_NOT_EXIST = "INVALID_NAME";
    private static final String FUNCTION_IS_NOT_SUPPORTED = "function is not supported";
    private static final String VALUE_TYPE_IS_INVALID = "INVALID_VALUE";
    
    private static void Logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * URL-encoding keeps slashes and other characters out of the file name: key my app/1 becomes
     * adapi_app_settings_key_my+app%2F1, and norrelioListKeys decodes it back. The raw key is used
     * only if encoding throws.
     */
    private static String getPreferenceName(String key) {
        String name;
        try {
            name = "adapi_app_settings_key_" + URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            name = "adapi_app_settings_key_" + key;
        }
        return name;
    }

    /**
     * SharedPreferences keeps its files in shared_prefs under the app's data directory, so keys
     * can be found on disk without opening them.
     */
    private File getPreferencesDir() {
        return new File(
                this.serverContext.getApplicationInfo().dataDir, "shared_prefs");
    }
    
    /**
     * The .xml suffix matches how SharedPreferences names its files, so this file's existence is
     * the existence test for a key.
     */
    private File getPreferencesFile(String key) {
        String pref_name = getPreferenceName(key) + ".xml";
        return new File(getPreferencesDir(), pref_name);
    }

    /**
     * Lists keys from file names alone, without reading any settings. Every regular file with the
     * prefix counts: the extension after the last dot is cut and the rest is decoded, so
     * adapi_app_settings_key_my+app.xml gives key my app. A missing directory yields {"keys":[]}.
     */
    private JSONObject norrelioListKeys(JSONObject param) throws JSONException, IOException {
        JSONArray keys = new JSONArray();
        //Get the directory
        File prefs_dir = getPreferencesDir();
        for (File file : prefs_dir.exists() ? prefs_dir.listFiles() : new File[0]) {
            if (!file.isDirectory()) {
                String pref_file_name = file.getName();
                if (pref_file_name.startsWith("adapi_app_settings_key_")) {
                    String pref_name = pref_file_name.substring(0, pref_file_name.lastIndexOf("."));
                    String key = URLDecoder.decode(pref_name.substring("adapi_app_settings_key_".length()), "UTF-8");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", key);
                        keys.put(json);
                    } catch (Exception e) {
                    }
                }
            }
        }
        JSONObject result = new JSONObject().put("keys", keys);
        return result;
    }

    /**
     * Committing a cleared editor means new on an existing key wipes all its settings, so new
     * doubles as a reset. A null or empty key gets a format error.
     */
    private JSONObject norrelioNewKey(JSONObject param) throws JSONException, IOException {
        JSONObject result = null;

        String key = this.getStringFromJSONObj(param, "key");
        if (key == null || key.length() <= 0) {
            Loge("norrelioNewKey(): key is null");
            result = new JSONObject("{'error':'json format error'}");
        } else {
            SharedPreferences preference = this.serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
            preference.edit().clear().commit();

            result = new JSONObject("{}");
        }

        return result;
    }

    /**
     * The key public is refused. Unlike new, an empty key string is not rejected here, and success
     * replies {} even if the key never existed.
     */
    private JSONObject norrelioDeleteKey(JSONObject param) throws JSONException, IOException {
        JSONObject result = null;

        String key = this.getStringFromJSONObj(param, "key");
        if (key == null) {
            Loge("norrelioNewKey(): key is null");
            result = new JSONObject("{'error':'json format error'}");
        } else if ("public".equals(key)) {
            Loge("norrelioNewKey(): Key \"public\" can not be deleted");
            result = new JSONObject("{'error':'Key \"public\" can not be deleted'}");
        } else {
            //Delete preference
            SharedPreferences preference = this.serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
            // Clearing before deleting the file also empties the SharedPreferences instance the
            // Context caches for this name, so old values do not come back if the key is created
            // again.
            preference.edit().clear().commit();

            //Delete preference file
            File prefs_file = getPreferencesFile(key);
            prefs_file.delete();
        
            result = new JSONObject("{}");
        }

        return result;
    }

    /**
     * Replies 404 with INVALID_NAME when the key's file is absent. new, delete, all and update are
     * reserved; any other op is read as a setting name, so a setting named all cannot be read
     * alone. Values are typed by their JSON form: booleans, floating numbers as float, other
     * numbers as long, and strings. Anything else is reported with a null value.
     */
    private JSONObject norrelioSettings(String key, String op, NorreLioRequest R) throws JSONException, IOException {
        JSONObject result = null;

        JSONObject param = R.params;

        File prefs_file = getPreferencesFile(key);
        if (!prefs_file.exists()) {
            //Key does not exist
            R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            result = new JSONObject().put("key", key).put("error", KEY_DOES_NOT_EXIST);
        } else {
            SharedPreferences preference = this.serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
            // new writes each setting from its default field, adding or overwriting names whether
            // they exist or not. Entries that are not objects or have no name are skipped without
            // an output line. A default of another type gets an INVALID_VALUE line and is not
            // stored. For example a default of 3 stores long 3, while 0.1 is stored as float and
            // echoed as 0.10000000149011612.
            if ("new".equals(op)) {
                JSONArray settings_in = this.getArrayFromJSONObj(param, "settings");
                JSONArray settings_out = new JSONArray(); 
                if (settings_in != null && settings_in.length() > 0) {
                    SharedPreferences.Editor editor = preference.edit();
                    for (int i = 0; i < settings_in.length(); ++i) {
                        JSONObject setting = this.getJSONObjFromArray(settings_in, i);
                        if (setting == null) continue;
                        String name = this.getStringFromJSONObj(setting, "name");
                        if (name == null || name.length() <= 0) continue;
                        Object value_obj = this.getJavaObjFromJSONObj(setting, "default");
                        if (value_obj instanceof Boolean) {
                            boolean value = (Boolean) value_obj;
                            editor.putBoolean(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof Float || value_obj instanceof Double) {
                            float value = ((Number)value_obj).floatValue();
                            editor.putFloat(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof Number) {
                            long value = ((Number)value_obj).longValue();
                            editor.putLong(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof String) {
                            String value = (String)value_obj;
                            editor.putString(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else {
                            settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", VALUE_TYPE_IS_INVALID));
                        }
                    }//for
                    editor.apply();
                    editor.commit();
                }
                result = new JSONObject().put("settings", settings_out);
            } else if ("delete".equals(op)) {
                String name = this.getStringFromJSONObj(param, "name");
                if (name != null && preference.contains(name)) {
                    SharedPreferences.Editor editor = preference.edit();
                    editor.remove(name);
                    editor.apply();
                    editor.commit();
                }
                result = new JSONObject("{}");
            } else if ("all".equals(op)){
                JSONArray settings_out = new JSONArray(); 
                Map<String, ?> all_prefs = preference.getAll();
                for (Map.Entry<String, ?> entry : all_prefs.entrySet()) {
                    String name = entry.getKey();
                    Object value_obj = entry.getValue();
                    if (name == null || name.length() <= 0) continue;
                    if (value_obj instanceof Boolean) {
                        boolean value = (Boolean) value_obj;
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Float || value_obj instanceof Double) {
                        double value = ((Number)value_obj).doubleValue();
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Number) {
                        long value = ((Number)value_obj).longValue();
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof String) {
                        String value = (String)value_obj;
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else {
                        settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL));
                    }
                }//for all_prefs
                result = new JSONObject().put("settings", settings_out);
            } else if ("update".equals(op)) {
                JSONArray settings_in = this.getArrayFromJSONObj(param, "settings");
                JSONArray settings_out = new JSONArray(); 
                if (settings_in != null && settings_in.length() > 0) {
                    SharedPreferences.Editor editor = preference.edit();
                    for (int i = 0; i < settings_in.length(); ++i) {
                        JSONObject setting = this.getJSONObjFromArray(settings_in, i);
                        if (setting == null) continue;
                        String name = this.getStringFromJSONObj(setting, "name");
                        if (name == null || name.length() <= 0) continue;
                        Object value_obj = this.getJavaObjFromJSONObj(setting, "value");
                        if (!preference.contains(name)) {
                            //Failed due to KEY_DOES_NOT_EXIST
                            settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", KEY_DOES_NOT_EXIST));
                        } else if (value_obj instanceof Boolean) {
                            boolean value = (Boolean) value_obj;
                            editor.putBoolean(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof Float || value_obj instanceof Double) {
                            float value = ((Number)value_obj).floatValue();
                            editor.putFloat(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof Number) {
                            long value = ((Number)value_obj).longValue();
                            editor.putLong(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else if (value_obj instanceof String) {
                            String value = (String)value_obj;
                            editor.putString(name, value);
                            settings_out.put(new JSONObject().put("name", name).put("value", value));
                        } else {
                            settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", VALUE_TYPE_IS_INVALID));
                        }
                    }//for
                    editor.apply();
                    editor.commit();
                }
                result = new JSONObject().put("settings", settings_out);
            } else { //op is the name of the settings
                String name = op;
                if (preference.contains(name)) {//name exists
                    Object value_obj = preference.getAll().get(name);
                    if (value_obj instanceof Boolean) {
                        boolean value = (Boolean) value_obj;
                        result = new JSONObject().put("name", name).put("value", value);
                    } else if (value_obj instanceof Float || value_obj instanceof Double) {
                        double value = ((Number)value_obj).doubleValue();
                        result = new JSONObject().put("name", name).put("value", value);
                    } else if (value_obj instanceof Number) {
                        long value = ((Number)value_obj).longValue();
                        result = new JSONObject().put("name", name).put("value", value);
                    } else if (value_obj instanceof String) {
                        String value = (String)value_obj;
                        result = new JSONObject().put("name", name).put("value", value);
                    } else {
                        result = new JSONObject().put("name", name).put("value", JSONObject.NULL);
                    }
                } else {
                    R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    result = new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", KEY_DOES_NOT_EXIST);
                }
            }//if other
        }//prefs_file exists

        return result;
    }

    /**
     * As in AdapiAppServlet, func is ignored and any accepted token may use every function.
     */
    @Override
    public boolean verifyAccessToken(String func, String accesstoken) {
        IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
        boolean result = authmanager.verifyAccessToken(accesstoken);
        return result;
    }
    
    @Override
    public void handleRequest(NorreLioRequest R) throws Exception {
        String funcName = R.getFunc();
        URL requesturl = new URL(R.request.getRequestURL().toString());
        // For /x/settings/list the pieces are "", x, settings and list, so the next-to-last piece
        // is settings and there is no key. For /x/settings/myapp/volume the key is myapp and the
        // op is volume. With the limit of 6, any further segments stay joined in the last piece.
        String[] items = requesturl.getPath().split("/", 6);
        //The path segment before the function names the setting key, unless it is "settings" itself
        String key = null;
        if (!items[items.length-2].equals("settings")) {
            key = items[items.length-2];
        }
        // Authorization is checked after the path is parsed but before anything is read or
        // written.
        if (!verifyAccessToken(funcName, R.access_token)) {
            //Not authorized
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        } else if (key == null) {
            //Not asking a specific setting key
            if (funcName.equals("list")) R.reply(norrelioListKeys(R.params));
            else if (funcName.equals("new")) R.reply(norrelioNewKey(R.params));
            else if (funcName.equals("delete")) R.reply(norrelioDeleteKey(R.params));
            else R.reply(new JSONObject("{'error':'" + FUNCTION_IS_NOT_SUPPORTED + "'}"));
        } else { //Perform an operation on a specific setting key
            String op = funcName;
            try {
                // getPreferenceName re-encodes the key, so the URL-encoded segment is decoded
                // first; if decoding throws, the raw segment is used. The op is passed undecoded.
                key = URLDecoder.decode(key, "UTF-8");
            } catch (Exception e) {
            }
            R.reply(norrelioSettings(key, op, R));
        }
    }
}
