/*
 * Tests the device endpoints. These cover Settings.System and Settings.Secure strings, console
 * users and their passwords, and model, player, firmware and storage info. They also cover time
 * zones and media volumes with their folders. The token check and the 500 answer for an unknown
 * function are tested as well.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends ApiHarness {

	@Test
	public void systemAndSecureSettingsArePutAndRead() throws Exception {
		// putString replies with the bare boolean true, not a JSON object.
		assertEquals("true", post("/v1/settings/system/putString", "{'name':'screen_off_timeout','value':'60000'}").body);
		post("/v1/settings/secure/putString", "{'name':'adapi_secret','value':'s1'}");

		assertEquals("60000", get("/v1/settings/system/getString?name=screen_off_timeout").json().getString("screen_off_timeout"));
		assertEquals("s1", get("/v1/settings/secure/getString?name=adapi_secret").json().getString("adapi_secret"));
		// An unset name is not an error; its value reads back as the text "null".
		assertEquals("null", get("/v1/settings/secure/getString?name=unset_name").json().getString("unset_name"));
	}

	@Test
	public void usersAreListedReadAndGivenANewPassword() throws Exception {
		// Only the name is listed; no password or salt appears in the reply.
		assertEquals("[{\"name\":\"admin\"}]", get("/v1/security/users/list").body);
		// Loopback alone is not enough here: without the token the list is refused.
		assertEquals(403, send("GET", "127.0.0.1", "/v1/security/users/list", null, null).status);
		assertEquals("admin", get("/v1/security/users/admin").json().getString("name"));
		assertEquals("admin", post("/v1/security/users/admin", "{'password':'s3cret'}").json().getString("name"));
		assertEquals("no such user", post("/v1/security/users/nobody", "{'password':'x'}").json().getString("error"));

		// The new password must be stored hashed with the user's salt.
		assertAdminPassword("s3cret");
	}

	@Test
	public void systemInfoReportsModelPlayerFirmwareAndStorage() throws Exception {
		JSONObject model = get("/v1/system/modelInfo").json();
		assertEquals("Player", model.getString("modelName"));
		assertEquals(3, model.getJSONArray("options").length());
		assertEquals("SN0000000001", get("/v1/system/playerInfo").json().getString("serialNumber"));
		assertEquals("1.0.0", get("/v1/system/firmwareInfo").json().getString("firmwareVersion"));

		JSONArray storage = get("/v1/system/storageInfo").array();
		assertEquals(2, storage.length());
		assertEquals("data", storage.getJSONObject(0).getString("storageType"));
		assertEquals("external", storage.getJSONObject(1).getString("storageType"));
		// For the external volume, free space must be positive and no more than capacity.
		assertTrue(storage.getJSONObject(1).getLong("capacity") >= storage.getJSONObject(1).getLong("freeSpace"));
		assertTrue(storage.getJSONObject(1).getLong("freeSpace") > 0);
	}

	@Test
	public void timeZonesAreListedAndDescribed() throws Exception {
		// The reply escapes each / as \/, so the raw body holds the ID in that form.
		assertTrue(get("/v1/timezone/getAvailableIDs").body.contains("\"Asia\\/Tokyo\""));
		assertEquals(TimeZone.getDefault().getID(), get("/v1/timezone/getDefault").json().getString("ID"));
		JSONObject tokyo = get("/v1/timezone/getTimeZone?ID=Asia/Tokyo").json();
		// rawOffset is in milliseconds: 9 × 3600 × 1000 = 32,400,000 for UTC+9.
		assertEquals(9 * 3600 * 1000, tokyo.getInt("rawOffset"));
		// displayName groups names by style, each a list, and the first LONG entry is the
		// standard-time name.
		assertEquals("Japan Standard Time", tokyo.getJSONObject("displayName").getJSONArray("LONG").getString(0));
	}

	@Test
	public void mediaVolumesAndTheirFoldersAreListed() throws Exception {
		// A unique folder name keeps runs from colliding with leftover files.
		File folder = new File("/mnt/ext/media-test-" + System.nanoTime());
		try {
			assertTrue(new File(folder, "clips").mkdirs());
			assertTrue(new File(folder, "intro.mp4").createNewFile());
			assertTrue(new File(folder, ".hidden").createNewFile());

			JSONObject volume = get("/v1/media/list").json().getJSONArray("media").getJSONObject(0);
			assertEquals("/mnt/ext", volume.getString("path"));
			JSONObject listed = get("/v1/media/ext/" + folder.getName()).json();
			// Hidden entries are left out, and files and directories are listed separately.
			assertEquals("[\"intro.mp4\"]", listed.getJSONArray("files").toString());
			assertEquals("[\"clips\"]", listed.getJSONArray("dirs").toString());
			assertEquals(404, get("/v1/media/ext/" + folder.getName() + "/missing").status);
			// Both a missing path under a known volume and an unknown volume answer 404.
			assertEquals(404, get("/v1/media/nodisk/").status);
		} finally {
			// Children are deleted before the folder, since File.delete fails on a non-empty
			// directory.
			new File(folder, "clips").delete();
			new File(folder, "intro.mp4").delete();
			new File(folder, ".hidden").delete();
			folder.delete();
		}
	}

	@Test
	public void aWrongTokenIsRefused() throws Exception {
		Response response = send("GET", "127.0.0.1", "/v1/timezone/getDefault?access_token=wrong", null, null);
		assertEquals(403, response.status);
		// A wrong token is refused with 403 and the ACCESSVIOLATION code.
		assertEquals("ACCESSVIOLATION", response.json().getString("error"));
	}

	@Test
	public void anUnknownFunctionAnswers500WithItsError() throws Exception {
		Response response = get("/v1/timezone/getNothing");
		assertEquals(500, response.status);
		// The handler's exception message comes back through AdapiServlet.service as the error
		// field.
		assertEquals("getNothing not supported.", response.json().getString("error"));
	}
}
