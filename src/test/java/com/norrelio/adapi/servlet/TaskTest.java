/*
 * Tests the configuration tasks of the device API. Export lists the current settings as userPref
 * name and value pairs. Import checks each value and stages the accepted ones under a 32-character
 * commitId. Commit applies a staged set to Android services, system properties and the Ethernet
 * manager. A commit therefore needs an id from an earlier import, and an unknown id must apply
 * nothing. The remaining tests cover the factory reset, reboot and power-off calls as seen through
 * Robolectric's PowerManager and activity shadows, and the reboot schedule.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ethernet.EthernetManager;
import android.os.PowerManager;
import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TaskTest extends ApiHarness {

	/**
	 * Flattens a userPref array into a name-to-value map. A later duplicate name overwrites an
	 * earlier one, and an entry without a value key maps to null.
	 */
	private static Map<String, String> byName(JSONArray prefs) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < prefs.length(); i++) {
			values.put(prefs.getJSONObject(i).getString("name"), prefs.getJSONObject(i).optString("value", null));
		}
		return values;
	}

	@Test
	public void exportListsTheCurrentConfiguration() throws Exception {
		// These posts set values so that export has known entries to report; the packageName and
		// uri come back under app.start.*.
		post("/v1/app/start", "{'packageName':'com.example.player','uri':'http://localhost/index.smil'}");
		post("/v1/wifi/addNetwork", "{'SSID':'\"guest\"','allowedKeyManagement':1}");

		Map<String, String> exported = byName(get("/v1/task/exportConfiguration").json().getJSONArray("userPref"));
		assertEquals("com.example.player", exported.get("app.start.packageName"));
		assertEquals("http://localhost/index.smil", exported.get("app.start.uri"));
		assertEquals("CEA_1080p60", exported.get("hardware.videoOut.0.format"));
		// The exported zone is expected to be the JVM default zone's id.
		assertEquals(TimeZone.getDefault().getID(), exported.get("time.tzDescription"));
		assertEquals("true", exported.get("net.ethernet.dhcp.enabled"));
		assertTrue(exported.containsKey("hardware.audioOut.0.masterSoundLevel"));
		assertTrue(exported.containsKey("net.wifi.enabled"));
		// The network added above with allowedKeyManagement 1 is expected to export as OPEN.
		assertEquals("OPEN", exported.get("net.wifi.authentication"));
	}

	@Test
	public void importChecksValuesAndAnswersACommitId() throws Exception {
		// This mixes accepted values (the player name, the RTC power) with rejected ones. The
		// answer echoes each name with the value as it was checked.
		JSONObject imported = post("/v1/task/importConfiguration", "{'userPref':[{'name':'info.playerName','value':'Lobby'},"
				+ "{'name':'hardware.audioOut.0.masterSoundLevel','value':'loud'},{'name':'time.tzDescription','value':'Mars/Olympus'},"
				+ "{'name':'hardware.videoOut.0.format','value':'VGA'},{'name':'hardware.rtc.0.power','value':'off'}]}").json();
		Map<String, String> values = byName(imported.getJSONArray("userPref"));
		// An unparsable level is expected back as the text "null", while the unknown zone and the
		// unknown video format come back with no value at all.
		assertEquals("null", values.get("hardware.audioOut.0.masterSoundLevel"));
		assertNull(values.get("time.tzDescription"));
		assertNull(values.get("hardware.videoOut.0.format"));
		// The player name alone is enough to stage a change, so a 32-character commitId is
		// returned; none of these settings needs a restart.
		assertEquals(32, imported.getString("commitId").length());
		assertFalse(imported.getBoolean("restartRequired"));

		// A blank player name is expected to stage nothing, so the commitId is empty rather than
		// missing.
		JSONObject unchanged = post("/v1/task/importConfiguration", "{'userPref':[{'name':'info.playerName','value':''}]}").json();
		assertEquals("", unchanged.getString("commitId"));
		assertEquals("parameters missed", post("/v1/task/importConfiguration", "{}").json().getString("error"));
		// The level is set to 1.0 first, so the import below repeats the current level. The mute
		// setting alone must still count as a change and yield a commitId.
		post("/v1/hardware/audioOut", "{'id':0,'masterSoundLevel':'1.0'}");
		JSONObject mute = post("/v1/task/importConfiguration", "{'userPref':[{'name':'hardware.audioOut.0.masterSoundLevel','value':'1.0'},"
				+ "{'name':'audio.soundLevel','value':'mute'}]}").json();
		assertEquals(32, mute.getString("commitId").length());
		// An entry without a name is skipped and does not sink the rest of the import.
		JSONObject unnamed = post("/v1/task/importConfiguration", "{'userPref':[{'value':'x'},{'name':'info.playerName','value':'Hall'}]}").json();
		assertEquals(32, unnamed.getString("commitId").length());
	}

	@Test
	public void commitAppliesTheImportedConfiguration() throws Exception {
		// Commit changes the JVM default zone, so it is saved here and restored in finally;
		// otherwise later tests, such as the err.log timestamp check, would run in Tokyo time.
		TimeZone zone = TimeZone.getDefault();
		try {
			// The disableAutoStart value is a JSON boolean rather than a string, and is expected
			// to export as "true".
			JSONObject imported = post("/v1/task/importConfiguration", "{'userPref':["
					+ "{'name':'info.playerName','value':\"Joe's Lobby\"},{'name':'time.tzDescription','value':'Asia/Tokyo'},"
					+ "{'name':'hardware.audioOut.0.masterSoundLevel','value':'100%'},{'name':'hardware.videoOut.0.format','value':'CEA_720p60'},"
					+ "{'name':'app.start.packageName','value':'com.example.player'},{'name':'app.fallback.uri','value':'http://localhost/f'},"
					+ "{'name':'schedule.reboot.days','value':'MON|FRI'},{'name':'schedule.reboot.time','value':'03:30'},"
					+ "{'name':'app.settings.com.norrelio.console.disableAutoStart','value':true},"
					+ "{'name':'security.users.admin.password','value':'n3w-pass'},"
					+ "{'name':'net.wifi.ssid','value':'office'},{'name':'net.wifi.password','value':'pw'},{'name':'net.wifi.authentication','value':'WPA2'},"
					+ "{'name':'net.ethernet.dhcp.enabled','value':'false'},{'name':'net.ethernet.ip','value':'10.0.0.5'},"
					+ "{'name':'net.ethernet.netmask','value':'255.255.255.0'},{'name':'net.ethernet.gateway','value':'10.0.0.1'},"
					+ "{'name':'net.ethernet.dnsServers','value':'10.0.0.2'}]}").json();
			// A commit with an unknown id must fail without applying anything, which the empty
			// app.start packageName checks.
			assertEquals("commit id not valid", post("/v1/task/commitConfiguration", "{'commitId':'0'}").json().getString("error"));
			assertEquals("", get("/v1/app/start").json().optString("packageName"));

			JSONObject committed = post("/v1/task/commitConfiguration", "{'commitId':'" + imported.getString("commitId") + "'}").json();
			// At least one of these settings is expected to require a restart, unlike the set in
			// the import-only test.
			assertTrue(committed.getBoolean("restartRequired"));

			Map<String, String> exported = byName(get("/v1/task/exportConfiguration").json().getJSONArray("userPref"));
			assertEquals("Joe's Lobby", exported.get("info.playerName"));
			assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			// A level of 100% is expected to set the music stream to its maximum volume.
			assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			// The CEA_720p60 format is expected to land as 720p in the ubootenv.var.outputmode
			// system property.
			assertEquals("720p", SystemProperties.get("ubootenv.var.outputmode"));
			assertEquals("com.example.player", exported.get("app.start.packageName"));
			assertEquals("http://localhost/f", exported.get("app.fallback.uri"));
			assertEquals("MON|FRI", exported.get("schedule.reboot.days"));
			assertEquals("03:30", get("/v1/schedule/reboot").json().getString("time"));
			assertEquals("true", exported.get("app.settings.com.norrelio.console.disableAutoStart"));
			// The SSID is exported with double quotes, as stored, and WPA2 authentication is
			// reported as WPAPSK.
			assertEquals("\"office\"", exported.get("net.wifi.ssid"));
			assertEquals("WPAPSK", exported.get("net.wifi.authentication"));
			// The manual Ethernet address is read straight from the EthernetManager registered
			// under the "ethernet" service name.
			assertEquals("10.0.0.5", ((EthernetManager) app.getSystemService("ethernet")).getSavedEthConfig().getIpAddress());

			// ConsoleHost seeds the admin user with an MD5 of the password plus salt; this checks
			// that the committed password replaced the seeded one.
			assertAdminPassword("n3w-pass");
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aCommitOfTheEthernetStateAloneKeepsTheSavedConfig() throws Exception {
		// A manual configuration is saved first so that a commit touching only the enabled state
		// can be seen to leave it in place.
		post("/v1/ethernet/UpdateEthDevInfo", "{'info':{'connectMode':'manual','ipAddress':'10.0.0.5','netMask':'255.255.255.0'}}");
		String commitId = post("/v1/task/importConfiguration", "{'userPref':[{'name':'net.ethernet.enabled','value':'false'}]}").json().getString("commitId");
		post("/v1/task/commitConfiguration", "{'commitId':'" + commitId + "'}");

		EthernetManager ethernet = (EthernetManager) app.getSystemService("ethernet");
		// ETH_STATE_DISABLED is 1, but the saved IP address from the update above must remain.
		assertEquals(EthernetManager.ETH_STATE_DISABLED, ethernet.getEthState());
		assertEquals("10.0.0.5", ethernet.getSavedEthConfig().getIpAddress());
	}

	@Test
	public void aCommitWhoseSettingFailsAnswersAnError() throws Exception {
		// An unparsable proxy port still gets a commitId at import. The failure is only reported
		// when the commit tries to apply it.
		String commitId = post("/v1/task/importConfiguration", "{'userPref':[{'name':'net.proxy.port','value':'eighty'}]}").json().getString("commitId");
		assertEquals("commit failed", post("/v1/task/commitConfiguration", "{'commitId':'" + commitId + "'}").json().getString("error"));
	}

	@Test
	public void factoryResetRebootAndPowerOffReachTheDevice() throws Exception {
		// The factory reset answers an empty JSON object.
		assertEquals("{}", get("/v1/task/factoryReset").body);
		get("/v1/task/reboot");
		get("/v1/task/powerOff");

		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The shadow records reboot reasons in call order: first the factory reset, then the plain
		// reboot.
		assertEquals("[NorreLio factory reset, reboot]", shadowOf(power).getRebootReasons().toString());
		// The factory reset is also expected to set the persist.norrelio.adapireset property to
		// "all".
		assertEquals("all", SystemProperties.get("persist.norrelio.adapireset"));
		// Power off is expected to start an activity with the shutdown request action rather than
		// go through PowerManager.
		assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void rebootScheduleIsStoredAndReturned() throws Exception {
		post("/v1/schedule/reboot", "{'days':['SUN','WED'],'time':'02:00'}");

		JSONObject schedule = get("/v1/schedule/reboot").json();
		// The days come back in the order they were posted.
		assertEquals("[\"SUN\",\"WED\"]", schedule.getJSONArray("days").toString());
		assertEquals("02:00", schedule.getString("time"));
	}
}
