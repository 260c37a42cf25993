/*
 * Base for the device API servlets. service wraps every request, whatever its HTTP method, in a
 * NorreLioRequest and passes it to the subclass's handleRequest. Any exception, from parsing or
 * from the handler, becomes a 500 reply whose JSON body has an error field. Handlers pick their
 * function from getFunc and read parameters through the null-tolerant getters. They check tokens
 * through the manager registered in ManagerFactory and answer through the reply overloads, all of
 * which write UTF-8 JSON. init runs before any request, so serverContext is set by the time a
 * handler reads it.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.json.JSONUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every device API servlet. Each HTTP method is handed to handleRequest as a
 * NorreLioRequest, and an exception out of it answers 500 with its message.
 */
public abstract class AdapiServlet extends HttpServlet {
	private static final String TAG = "AdapiServlet";

	/**
	 * The console's Android context, which it puts into this servlet context attribute.
	 */
	protected Context serverContext;

	/**
	 * One request: its parameters, the multipart items of an upload, and the reply forms.
	 */
	public class NorreLioRequest {
		public HttpServletRequest request;
		public HttpServletResponse response;
		/**
		 * Null for a multipart request; otherwise the parsed JSON body, or the request parameters
		 * when the body is blank.
		 */
		public JSONObject params;
		/**
		 * Set only for multipart requests; it streams the body, so its items can be walked only
		 * once.
		 */
		public FileItemIterator fileitems;
		public String access_token;

		NorreLioRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
			this.request = request;
			this.response = response;
			// A multipart body is left unread for the item iterator, so only access_token is taken
			// here and params stays null.
			if (ServletFileUpload.isMultipartContent(request)) {
				access_token = request.getParameter("access_token");
				fileitems = new ServletFileUpload().getItemIterator(request);
				return;
			}
			// The body is read before any parameter, so a form content type does not swallow it.
			String body = Streams.asString(request.getInputStream(), "UTF-8");
			access_token = request.getParameter("access_token");
			// A non-blank body must be one JSON object, or the JSONException reaches service and
			// answers 500. A blank body falls back to the parameters and keeps only the first
			// value of a repeated name, so ?a=1&a=2 gives a = "1".
			if (!body.trim().equals("")) {
				params = new JSONObject(body);
			} else {
				params = new JSONObject();
				for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
					params.put(entry.getKey(), entry.getValue()[0]);
				}
			}
		}

		/**
		 * The last segment of the request path.
		 */
		public String getFunc() {
			// The URI excludes the query string, so /v1/timezone/getDefault?ID=x gives getDefault,
			// and a path ending in / gives the empty string.
			String path = request.getRequestURI();
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/**
		 * The content type is set before getWriter so the writer encodes UTF-8. A failed write is
		 * only logged and never reaches service's 500 path.
		 */
		private void send(String text) {
			try {
				response.setContentType("application/json; charset=UTF-8");
				response.getWriter().write(text);
			} catch (IOException e) {
				Log.e(TAG, "reply failed: " + e.getMessage());
			}
		}

		/**
		 * Parsing first means text that is not a JSON object throws before anything is written,
		 * and the output is reserialised in standard form.
		 */
		public void reply(String json) throws JSONException {
			send(new JSONObject(json).toString());
		}

		public void reply(String name, String value) throws JSONException {
			reply(new JSONObject().put(name, value));
		}

		public void reply() {
			send("{}");
		}

		public void reply(JSONObject json) {
			send(String.valueOf(json));
		}

		public void reply(JSONArray json) {
			send(String.valueOf(json));
		}

		/**
		 * Writes a bare true or false, which is a JSON value but not an object.
		 */
		public void reply(boolean value) {
			send(String.valueOf(value));
		}

		public void reply(int value) {
			send(String.valueOf(value));
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Null if the console has not set that attribute; it is read once per servlet instance.
		serverContext = (Context) config.getServletContext().getAttribute("com.norrelio.console.httpd.context");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A failing NorreLioRequest constructor, such as one given a malformed JSON body,
			// lands in the same catch as the handler's own errors.
			handleRequest(new NorreLioRequest(request, response));
		} catch (Exception e) {
			Log.e(TAG, request.getRequestURI() + " failed", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("application/json; charset=UTF-8");
			// quote escapes the message into a JSON string, and a null message becomes the text
			// null, so the body is always an object with one error field.
			response.getWriter().write("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
		}
	}

	public abstract void handleRequest(NorreLioRequest R) throws Exception;

	public boolean verifyAccessToken(String func, String accesstoken) {
		// The manager is looked up by name on every call, so whichever was registered last under
		// AuthenticationManager is used.
		IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
		return authmanager.verifyAccessToken(accesstoken);
	}

	protected boolean isLoopbackClient(NorreLioRequest R)
	{
		try
		{
			String remoteAddr = R.request.getRemoteAddr();
			// A literal IP address is parsed without a DNS lookup. Any failure counts as not
			// loopback.
			return remoteAddr != null && InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}

	protected String getStringFromJSONObj(JSONObject obj, String name) {
		return JSONUtil.getString(obj, name);
	}

	protected Integer getIntFromJSONObj(JSONObject obj, String name) {
		return JSONUtil.getInteger(obj, name);
	}

	/**
	 * Like the Integer and Boolean readers, any failure here, a null obj included, becomes null
	 * rather than an exception.
	 */
	protected Long getLongFromJSONObj(JSONObject obj, String name) {
		try {
			return obj.getLong(name);
		} catch (Exception e) {
			return null;
		}
	}

	protected Boolean getBooleanFromJSONObj(JSONObject obj, String name) {
		try {
			return obj.getBoolean(name);
		} catch (Exception e) {
			return null;
		}
	}

	protected JSONArray getArrayFromJSONObj(JSONObject obj, String name) {
		// optJSONArray returns null both for an absent field and for one that is not an array.
		return (obj == null) ? null : obj.optJSONArray(name);
	}

	protected JSONObject getJSONObjFromArray(JSONArray array, int index) {
		return array.optJSONObject(index);
	}

	protected Object getJavaObjFromJSONObj(JSONObject obj, String name) {
		// Returns the raw value, which is JSONObject.NULL for an explicit JSON null.
		return (obj == null) ? null : obj.opt(name);
	}

	/**
	 * Lower-case hex of the MD5 digest of the text's UTF-8 bytes.
	 */
	protected String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the digest non-negative, and %032x pads with leading zeros, so every
			// result has 32 hex digits even when the first digest byte is 0.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Every Java platform must support MD5 and UTF-8, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}
}
