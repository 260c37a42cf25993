package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.hash.Hashing;

import com.norrelio.console.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the console host on a free port for each test and sends it HTTP requests, with the
 * access_token query parameter unless a test sends its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class ApiHarness {
	protected static final String TOKEN = "test-token";
	protected Application app;
	private Server server;

	@Before
	public void startServer() throws Exception {
		// Set before start, so the host finds the token whenever it reads the property.
		System.setProperty("adapi.accessToken", TOKEN);
		// Port 0 lets the OS pick a free port; port() reads back the one actually bound.
		server = ConsoleHost.start(0);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * The console's user database holds admin's password as the MD5 of password and salt.
	 */
	protected void assertAdminPassword(String password) {
		// Flags 0 opens the database read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("NorreLioConsoleDB").getPath(), null, 0);
		Cursor admin = db.rawQuery("SELECT password, salt FROM users WHERE name = ?", new String[] { "admin" });
		admin.moveToNext();
		// Column 1 is the salt and column 0 the stored hash. Guava's MD5 of password plus salt, as
		// lower-case hex, must equal the stored value.
		assertEquals(Hashing.md5().hashString(password + admin.getString(1), StandardCharsets.UTF_8).toString(), admin.getString(0));
		admin.close();
		db.close();
	}

	protected static class Response {
		public final int status;
		public final String body;
		private final HttpURLConnection connection;

		Response(HttpURLConnection connection) throws Exception {
			this.connection = connection;
			// getResponseCode sends the request and waits for the reply.
			status = connection.getResponseCode();
			// getInputStream throws for 4xx and 5xx replies, so those are read from the error
			// stream. That stream is null when the reply has no body, and the body is then empty.
			InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
				in.close();
			}
			body = out.toString(StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		public JSONObject json() throws JSONException {
			return new JSONObject(body);
		}

		public JSONArray array() throws JSONException {
			return new JSONArray(body);
		}
	}

	protected static String withToken(String path) {
		// "/v1/x?name=a" becomes "/v1/x?name=a&access_token=test-token"; a path without a query
		// gets ? instead of &.
		return path + (path.contains("?") ? "&" : "?") + "access_token=" + TOKEN;
	}

	protected Response get(String path) throws Exception {
		return send("GET", "127.0.0.1", withToken(path), null, null);
	}

	/**
	 * Sends a JSON body; the tests write it with single quotes, as the servlets do.
	 */
	protected Response post(String path, String json) throws Exception {
		return send("POST", "127.0.0.1", withToken(path), json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/**
	 * Sends a multipart body: the form fields (name, value, ...) first, then the file.
	 */
	protected Response upload(String path, byte[] file, String... fields) throws Exception {
		String boundary = "adapi-test-boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields must come as name, value pairs; an odd count would read past the array.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The CRLF before the closing boundary belongs to the delimiter, so the file part holds
		// exactly the given bytes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", "127.0.0.1", withToken(path), body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	protected int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	protected Response send(String method, String host, String path, byte[] body, String contentType) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port() + path).openConnection();
		connection.setRequestMethod(method);
		// A ten-second read timeout makes a stuck server fail the test instead of hanging it.
		connection.setReadTimeout(10000);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// The body stream is closed before the response is read. Calls that pass no body, such
			// as GET, HEAD and DELETE here, send none.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		return new Response(connection);
	}
}
