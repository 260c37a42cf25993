/*
 * Tests the hardware endpoints. These cover audio output levels in several notations, and video
 * format and margin written to system properties. They also cover display settings and serial port
 * settings per id. Posts with evalOnly set must leave the stored state unchanged.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HardwareTest extends ApiHarness {

	private double soundLevel(String level) throws Exception {
		// audioOut replies with an array of outputs, and the level is read from the first.
		JSONArray reply = post("/v1/hardware/audioOut", "{'id':0,'masterSoundLevel':'" + level + "'}").array();
		return reply.getJSONObject(0).getDouble("masterSoundLevel");
	}

	@Test
	public void audioOutTakesMuteDecibelsPercentAndRatio() throws Exception {
		assertEquals(1.0, soundLevel("1.0"), 1e-9);
		assertEquals(0.0, soundLevel("mute"), 1e-9);
		// -20dB converts as 10^(-20/20) = 0.1.
		assertEquals(0.1, soundLevel("-20dB"), 1e-9);
		// 50% is expected as 10^(-32/20), about 0.025, not as 0.5.
		assertEquals(Math.pow(10, -32 / 20.0), soundLevel("50%"), 1e-9);
		assertEquals("data is not valid", post("/v1/hardware/audioOut", "{'id':0,'masterSoundLevel':'loud'}").json().getString("error"));
		post("/v1/hardware/audioOut", "{'id':0,'masterSoundLevel':'mute','evalOnly':true}");
		// The rejected "loud" never changed the level, and the evalOnly mute left it at the 50%
		// value.
		assertEquals(Math.pow(10, -32 / 20.0), get("/v1/hardware/audioOut").array().getJSONObject(0).getDouble("masterSoundLevel"), 1e-9);
	}

	@Test
	public void videoOutSetsFormatAndMarginUnlessEvalOnly() throws Exception {
		JSONObject out = post("/v1/hardware/videoOut", "{'id':0,'format':'CEA_720p50','margin':'5 10'}").array().getJSONObject(0);
		assertEquals("CEA_720p50", out.getString("format"));
		// The format splits into two properties, 720p for the output mode and 50Hz for the
		// frequency, while the margin is stored as given.
		assertEquals("720p", SystemProperties.get("ubootenv.var.outputmode"));
		assertEquals("50Hz", SystemProperties.get("ubootenv.var.defaulttvfrequency"));
		assertEquals("5 10", SystemProperties.get("persist.norrelio.screenmargin"));

		post("/v1/hardware/videoOut", "{'id':0,'format':'PAL','margin':'2%','evalOnly':true}");
		// evalOnly validated PAL and 2% but stored neither.
		assertEquals("CEA_720p50", get("/v1/hardware/videoOut").array().getJSONObject(0).getString("format"));
		post("/v1/hardware/videoOut", "{'id':0,'format':'NTSC_M'}");
		// NTSC_M is reported as NTSC and sets the frequency to 60Hz.
		assertEquals("NTSC", get("/v1/hardware/videoOut").array().getJSONObject(0).getString("format"));
		assertEquals("60Hz", SystemProperties.get("ubootenv.var.defaulttvfrequency"));

		assertEquals("Value of \"format\" is invalid", post("/v1/hardware/videoOut", "{'id':0,'format':'VGA'}").json().getString("error"));
		// A margin mixing units, such as px and %, is rejected.
		assertEquals("Value of \"margin\" is invalid", post("/v1/hardware/videoOut", "{'id':0,'margin':'5px 10%'}").json().getString("error"));
		assertEquals("id is not specified", post("/v1/hardware/videoOut", "{'format':'PAL'}").json().getString("error"));
	}

	@Test
	public void displaySettingsGoThroughTheDriverManager() throws Exception {
		JSONArray displays = get("/v1/hardware/display").array();
		assertEquals(1, displays.length());
		assertEquals(0, displays.getJSONObject(0).getInt("id"));

		JSONObject posted = post("/v1/hardware/display", "{'id':0,'brightness':40,'soundLevel':'80%','power':'standby'}").array().getJSONObject(0);
		// The display's sound level stays a percentage, so 80% reads back as 80, unlike the ratio
		// audioOut reports.
		assertEquals(80.0, posted.getDouble("soundLevel"), 0.0);
		JSONObject read = get("/v1/hardware/display").array().getJSONObject(0);
		assertEquals(40.0, read.getDouble("brightness"), 0.0);
		assertEquals("standby", read.getString("power"));
		assertEquals("id is not specified", post("/v1/hardware/display", "{'brightness':10}").json().getString("error"));
	}

	@Test
	public void serialSettingsAreStoredPerPortAndDeletedWithoutDriver() throws Exception {
		// An option without a value, here parity, is not stored.
		post("/v1/hardware/serial", "{'id':0,'driver':'RS232','options':[{'name':'baud','value':'9600'},{'name':'parity'}]}");
		JSONArray one = post("/v1/hardware/serial", "{'id':1,'driver':'com.example.driver/.Rs485'}").array();
		assertEquals("com.example.driver/.Rs485", one.getJSONObject(0).getString("driver"));
		assertEquals(2, get("/v1/hardware/serial").array().length());

		// Posting an id without a driver deletes that port's settings and answers an empty array.
		assertEquals(0, post("/v1/hardware/serial", "{'id':1}").array().length());
		JSONArray left = get("/v1/hardware/serial").array();
		assertEquals(1, left.length());
		JSONObject port = left.getJSONObject(0);
		assertEquals(0, port.getInt("id"));
		assertEquals(1, port.getJSONArray("options").length());
		// Without an id the request fails with status 500.
		assertEquals(500, post("/v1/hardware/serial", "{'driver':'RS232'}").status);
	}
}
