/*
 * Stand-in for the player's console app, the program that hosts the device API: it sets up what the
 * console and the device own, hands the stand-ins to the code, and serves src/main/webapp with
 * Jetty inside Robolectric. Its one test method serves on the port from the setting adapi.port
 * until it is stopped; the tests call start themselves.
 */
package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.common.hash.Hashing;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.driverManager.DriverManagerService;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ConsoleHost {
	public static final String CONTEXT_ATTRIBUTE = "com.norrelio.console.httpd.context";
	public static final String ADMIN_PASSWORD = "admin";

	public static Server start(int port) throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		ShadowContextImpl baseContext = Shadow.extract(app.getBaseContext());
		baseContext.setSystemService("ethernet", new EthernetManager());
		ManagerFactory.setManager("AuthenticationManager", new AuthenticationManager());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.norrelio.driver", "com.norrelio.driverManager.DriverManagerService"),
				new DriverManagerService().getBinder());
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, AutoRecoverer.class));

		Properties device = new Properties();
		try (Reader reader = new FileReader("stubs/console/device.prop")) {
			device.load(reader);
		}
		for (String name : device.stringPropertyNames()) {
			ShadowSystemProperties.override(name, device.getProperty(name));
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerStats(Environment.getExternalStorageDirectory().getPath(), Environment.getExternalStorageDirectory());
		registerStats(Environment.getDataDirectory().getPath(), app.getDataDir());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("NorreLioConsoleDB"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS users (name VARCHAR UNIQUE, password VARCHAR, salt VARCHAR)");
		String salt = "0";
		db.execSQL("INSERT OR IGNORE INTO users (name, password, salt) VALUES (?, ?, ?)", new Object[] { "admin",
				Hashing.md5().hashString(ADMIN_PASSWORD + salt, StandardCharsets.UTF_8).toString(), salt });
		db.close();

		app.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE).edit()
				.putString("ext", new JSONObject().put("id", "ext").put("path", "/mnt/ext").toString()).commit();

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute(CONTEXT_ATTRIBUTE, app);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/**
	 * StatFs of path reports the real sizes of folder, in StatFs' blocks.
	 */
	private static void registerStats(String path, File folder) {
		folder.mkdirs();
		int block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(path, (int) (folder.getTotalSpace() / block), (int) (folder.getFreeSpace() / block),
				(int) (folder.getUsableSpace() / block));
	}

	@Test
	public void serve() throws Exception {
		start(Integer.getInteger("adapi.port", 8080)).join();
	}
}
