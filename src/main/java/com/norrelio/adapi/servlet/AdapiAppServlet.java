/*
 * Serves the app-control functions of the HTTP API: it stores launch descriptions and builds and
 * launches Intents from JSON. handleRequest checks the access token, then dispatches by function
 * name. The start, fallback and wallpaper functions write cleaned JSON text into the private
 * preferences file "adapi_servlet" on non-GET requests, and always return what is stored. switch
 * reads the stored start or fallback description, or a fixed home one, and turns it into an Intent
 * through createIntent. It adds credentials or the token, wraps the Intent in one aimed at a class
 * loaded by name, and launches it; exec launches a request's own Intent directly.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppServlet extends AdapiServlet {
	private final String TAG = "AdapiAppServlet";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void destroy() {
		//do nothing.
	}

	/**
	 * Normalizes a launch description in place: newobj is the same object as obj, so the caller's
	 * JSONObject changes too. Keys whose string is blank after trimming are removed, so
	 * createIntent treats them as absent. A description with no action gets
	 * android.intent.action.VIEW, while an explicit "action":"" is dropped and the Intent has no
	 * action. For example {"packageName":" ","className":"A"} becomes
	 * {"className":"A","action":"android.intent.action.VIEW"}.
	 */
	private JSONObject removeEmptyAttributes(JSONObject obj) throws JSONException {
		JSONObject newobj = obj;
		
        String pkg = this.getStringFromJSONObj(obj,"packageName");
        String cls = this.getStringFromJSONObj(obj,"className");
        String action = this.getStringFromJSONObj(obj,"action");
        String uri = this.getStringFromJSONObj(obj,"uri");
        String type = this.getStringFromJSONObj(obj,"type");
		if (pkg != null && pkg.trim().equals(""))
			newobj.remove("packageName");
		if (cls != null && cls.trim().equals(""))
			newobj.remove("className");
		if (action == null)
            newobj.put("action", "android.intent.action.VIEW");
        else if (action != null && action.trim().equals(""))
			newobj.remove("action");
		if (uri != null && uri.trim().equals(""))
			newobj.remove("uri");
		if (type != null && type.trim().equals(""))
			newobj.remove("type");
	
		return newobj;
	}
    
    /**
     * Each attribute is applied only when getStringFromJSONObj yields non-null for it. A package
     * plus a class gives an explicit component, and a package alone only restricts resolution to
     * that package. A class without a package is ignored. Every extras entry needs a name and a
     * value: one malformed entry discards the whole Intent and returns null, which callers report
     * as Create Intent Failed.
     */
    private Intent createIntent(JSONObject params) {
        Intent intent = new Intent();
        String pkg = this.getStringFromJSONObj(params, "packageName");
        String cls = this.getStringFromJSONObj(params,"className");
        String action = this.getStringFromJSONObj(params,"action");
        String uri = this.getStringFromJSONObj(params,"uri");
        String type = this.getStringFromJSONObj(params,"type");
        if (pkg != null) {
        	if (cls != null) {
	        	Log.d("create intent", pkg+":"+cls);
	            intent.setClassName(pkg, cls);
        	} else {
    			intent.setPackage(pkg);
        	}
        }
        Log.d(TAG, "package name in desp:" + pkg);
        Log.d(TAG, "package name in intent:" + intent.getPackage());
        
        if (action != null) {
            intent.setAction(action);
        }
        
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        
        if (type != null) {
            intent.setType(type);
        }
        
        JSONArray extrasArray = this.getArrayFromJSONObj(params, "extras");
        if (extrasArray != null) {
		    try {
        for (int i = 0; i < extrasArray.length(); i++) {
            JSONObject extra = extrasArray.getJSONObject(i);
            intent.putExtra(extra.getString("name"), extra.getString("value"));
        }
		    } catch(Exception ex) {
		        return null;
		    }
        }
        Log.d("create intent", "completed");
        return intent;
    }
    
    /**
     * Puts target into the PROXIED_INTENT extra of an intent addressed to a class looked up by
     * name, so callers launch that class rather than target. If the class cannot be loaded, the
     * exception is swallowed and null is returned, and norrelioSwitch then launches nothing.
     */
    private Intent createProxiedIntent(Intent target) {
    	Intent intent = null;
    	try {
    		intent = new Intent(this.serverContext, Class.forName("com.norrelio.console.AutoRecoverer")).putExtra("PROXIED_INTENT", target);
    	} catch (Exception ex) {
    	}
    	return intent;
    }

    /**
     * Reports failure as false instead of throwing. FLAG_ACTIVITY_NEW_TASK lets startActivity run
     * from a context that is not an Activity. CLEAR_TASK replaces any task the target already has,
     * and TASK_ON_HOME places home behind it.
     */
    private boolean launchIntent(Intent intent) {
        boolean result = false;
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
		           | Intent.FLAG_ACTIVITY_CLEAR_TASK
		           | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            this.serverContext.startActivity(intent);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Only a non-GET request with non-null params writes; a GET just returns the current value. An
     * empty object is stored uncleaned, because removeEmptyAttributes would add the default VIEW
     * action, so posting {} clears the start description. The reply is parsed from what is stored,
     * and is {} when nothing has been saved.
     */
    private JSONObject norrelioStart(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference = this.serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) Log.d("preference", "isnull");
        if (!method.toUpperCase().equals("GET") && params != null) {
            JSONObject adjustedparams = params;
            if (!adjustedparams.toString().equals("{}"))
                adjustedparams = removeEmptyAttributes(params);
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set start orig", adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_start", adjustedparams.toString());
                Log.d("set start putted", adjustedparams.toString());
                // commit writes synchronously after apply queues the change, so the value is on
                // disk before the read-back below.
                editor.apply();
                editor.commit();
                Log.d("set start", preference.getString("app_start", "{}"));
            }//if
        }//if
        
        return new JSONObject(preference.getString("app_start", "{}"));
    }	
    
    /**
     * Same read-or-replace rules as norrelioStart, for the app_fallback entry that switch uses in
     * fallback mode.
     */
    private JSONObject norrelioFallback(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference = this.serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);        
        if (preference == null) Log.d("preference", "isnull");
        if (!method.toUpperCase().equals("GET") && params != null) {
            JSONObject adjustedparams = params;
            if (!adjustedparams.toString().equals("{}"))
                adjustedparams = removeEmptyAttributes(params);
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set fallback orig", adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_fallback", adjustedparams.toString());
                Log.d("set fallback putted", adjustedparams.toString());
                editor.apply();
                editor.commit();
                Log.d("set fallback", preference.getString("app_fallback", "{}"));
            }//if
        
        }//if
        
        return new JSONObject(preference.getString("app_fallback", "{}"));
    }    
    
    /**
     * Same read-or-replace rules as norrelioStart, under app_wallpaper; no other method here reads
     * that entry.
     */
    private JSONObject norrelioWallpaper(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference = this.serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) Log.d("preference", "isnull");
        if (!method.toUpperCase().equals("GET") && params != null) {
            JSONObject adjustedparams = params;
            if (!adjustedparams.toString().equals("{}"))
                adjustedparams = removeEmptyAttributes(params);
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set wallpaper orig", adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_wallpaper", adjustedparams.toString());
                Log.d("set wallpaper putted", adjustedparams.toString());
                editor.apply();
                editor.commit();
                Log.d("set wallpaper", preference.getString("app_wallpaper", "{}"));
            }//if
        
        }//if
        
        return new JSONObject(preference.getString("app_wallpaper", "{}"));
    }
    
    /**
     * params is cleaned in place, so a successful reply echoes the request with blank fields
     * removed and the default action added. The caller's token and launch mode exec travel as
     * extras. Nothing is stored, and a failure returns an error object instead.
     */
    private JSONObject norrelioExec(JSONObject params, String access_token) throws JSONException, ServletException, IOException {
        JSONObject adjustedparams = removeEmptyAttributes(params);
        Intent intent = createIntent(adjustedparams);
        if (intent == null) {
            Log.d("Servlet", "create intent failed");
            adjustedparams = new JSONObject("{'error':'Create Intent Failed'}");
        } else {
        
        	intent.putExtra("intent_accesstoken", access_token);
            intent.putExtra("com.norrelio.adapi.android.extra.launch_mode", "exec");            
            if (!this.launchIntent(intent)) {
                adjustedparams = new JSONObject("{'error':'Launch Intent Failed'}");
            }
        }
        return adjustedparams;
    }

    /**
     * Overwrites a fixed file with the description about to be launched and makes the file
     * readable and writable by all users. Write errors are only printed, so launching goes on
     * regardless.
     */
    private void _recordLaunchIntent(String spec) {
		File file = new File("/norrelio_hack/lastLaunchIntent");
		try {
			try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
				os.write(spec.getBytes());
			}
			file.setReadable(true, false);
			file.setWritable(true, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Pairs the Intent to launch, or null when none was built, with the JSON text to reply with;
	 * norrelioSwitch overwrites json on failure.
	 */
	private class LaunchDescription {
		public Intent intent;
		public String json;

		public LaunchDescription(Intent i, String j) {
			intent = i;
			json = j;
		}
	}

	/**
	 * Home is a fixed description, start and fallback come from what the store functions saved,
	 * and a missing or other mode yields error text and no Intent. Start and fallback register
	 * client credentials for the described package and add them as extras; home gets the caller's
	 * access token instead. Every built Intent carries the mode and is wrapped by
	 * createProxiedIntent. Parse or extras errors leave intent null and set the text to Create
	 * Intent Failed.
	 */
	private LaunchDescription getLaunchDescription(JSONObject params, String access_token) {

		String description = null;

		Context ctx = this.serverContext;
		SharedPreferences preference = ctx.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);

        Intent intent = null;
        String mode = null;
        try {
        	if (params != null) {
        		// getString throws when mode is absent; the catch leaves mode null, which maps to
        		// invalid parameter.
        		mode = params.getString("mode");
        	}
        } catch (JSONException ex) {
        }
        
        if (mode == null) {
        	description = "{'error':'invalid parameter'}";
        } else if (mode.equals("home")) {
        	description = "{'packageName': 'com.norrelio.console', 'className':'com.norrelio.console.SignageLauncher', 'action':'android.intent.action.MAIN', 'uri':'', 'type':''}";
        } else if (mode.equals("start")) {
        	// An unset start yields {}, which still passes through createIntent as an Intent with
        	// no component or action.
        	description = preference.getString("app_start", "{}");
        } else if (mode.equals("fallback")) {
        	description = preference.getString("app_fallback", "{}");
        } else {
        	description = "{'error':'not supported mode'}";
        }

        // only supported modes build an intent
        if (mode != null && (mode.equals("home") || mode.equals("start") || mode.equals("fallback"))) {
        	Log.d(TAG, "Launching " + mode + ": " + description);
            // Recording happens before parsing, so a description that later fails to parse is
            // still written to the file.
            this._recordLaunchIntent(description);
		    try {
        		JSONObject despobj = new JSONObject(description);
            	intent = createIntent(despobj);
            	if (intent == null) {
            		throw new JSONException("invalid extras");
            	}
            	if (mode.toLowerCase().equals("start")   ||
						mode.toLowerCase().equals("fallback")) {
				    String packagename = this.getStringFromJSONObj(despobj, "packageName");
				    if (packagename != null) {
				            IAuthenticationManager manager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
				            IAuthenticationManager.ClientCrentical crential = manager.registerClientCrential(packagename);
				            if (crential != null) {
				                Log.d(TAG, "description:" + description + " package:" + packagename + " clientid:" + crential.m_client_id);
				                intent.putExtra("com.norrelio.adapi.android.extra.client_id", crential.m_client_id);
				                intent.putExtra("com.norrelio.adapi.android.extra.client_secret", crential.m_client_secret);
				            }
				        }
				    } else if (mode.toLowerCase().equals("home")) {
                        Log.d(TAG, "home access_token set");
				        intent.putExtra("intent_accesstoken", access_token);
				    }

                intent.putExtra("com.norrelio.adapi.android.extra.launch_mode", mode);
                intent = createProxiedIntent(intent);
    		} catch (JSONException ex) {
    			Log.e(TAG, "Create intent failed: " + ex.getMessage());
    			description = "{'error':'Create Intent Failed'}";
    		}
        }

    	return new LaunchDescription(intent, description);
    }    
    
    /**
     * Launches only if the package manager resolves at least one activity. The check runs on the
     * wrapping intent from createProxiedIntent, not on the stored target. On success the reply is
     * the launched description, such as the stored start JSON.
     */
    private JSONObject norrelioSwitch(JSONObject params, String access_token) throws JSONException, ServletException, IOException {
        
		Log.d(TAG, "switch");
		LaunchDescription ld = getLaunchDescription(params, access_token);
        if (ld.intent != null) {
        	PackageManager pm = this.serverContext.getPackageManager();
        	List<ResolveInfo> list = pm.queryIntentActivities(ld.intent, 0);
        	if (list.isEmpty()) {
        		Log.d(TAG, "invalid intent");
        		ld.json = "{'error':'INVALID_INTENT'}";
        	} else {
		        Log.d(TAG, "launchIntent");
		        if (!this.launchIntent(ld.intent)) {
		        	ld.json = "{'error':'Launch Intent Failed'}";
		        }
	        } 
        }
        
    	// Error texts use single quotes, which the org.json parser accepts.
    	return new JSONObject(ld.json);
    }
    
    /**
     * func is ignored: any token the authentication manager accepts may call every function here.
     */
    @Override
    public boolean verifyAccessToken(String func, String accesstoken) {
        IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
        Log.d(TAG, authmanager.toString());
        return authmanager.verifyAccessToken(accesstoken);
    }
    
    /**
     * synchronized serializes calls on this instance, so switch never reads start or fallback
     * mid-rewrite by this servlet. A rejected token gets 403 and no function runs; an unknown
     * function name throws instead of replying.
     */
    @Override
    public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
        String funcName = R.getFunc();
        if (!verifyAccessToken(funcName, R.access_token)) {
        	R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        }
        else if (funcName.equals("switch")) R.reply(norrelioSwitch(R.params, R.access_token));
        else if (funcName.equals("start")) R.reply(norrelioStart(R.request.getMethod(), R.params));
        else if (funcName.equals("fallback")) R.reply(norrelioFallback(R.request.getMethod(), R.params));
        else if (funcName.equals("wallpaper")) R.reply(norrelioWallpaper(R.request.getMethod(), R.params));
        else if (funcName.equals("exec")) R.reply(norrelioExec(R.params, R.access_token));
        else {
            throw new Exception(funcName + " not supported.");
	}//if-else
    }
}
