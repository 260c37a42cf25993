/*
 * Exercises the settings endpoints under /v1/app/settings. Keys are created and deleted at the top
 * level, and each key holds named settings with typed defaults. Those settings can be updated,
 * read one at a time or all together, and deleted. Both the returned data and the error codes are
 * checked.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppSettingsTest extends ApiHarness {

	@Test
	public void keysAreListedCreatedAndDeletedButPublicStays() throws Exception {
		post("/v1/app/settings/new", "{'key':'public'}");
		post("/v1/app/settings/new", "{'key':'signage'}");
		post("/v1/app/settings/new", "{'key':'kiosk'}");
		assertEquals("{}", post("/v1/app/settings/delete", "{'key':'kiosk'}").body);
		// Deleting "public" must fail with an error field, even though deleting "kiosk" answered
		// {}.
		assertTrue(post("/v1/app/settings/delete", "{'key':'public'}").json().has("error"));

		// A map makes the check independent of the order the keys are listed in; after the two
		// deletes only public and signage remain.
		Map<String, Boolean> keys = new HashMap<String, Boolean>();
		JSONArray listed = get("/v1/app/settings/list").json().getJSONArray("keys");
		for (int i = 0; i < listed.length(); i++) {
			keys.put(listed.getJSONObject(i).getString("key"), true);
		}
		assertEquals(2, keys.size());
		assertTrue(keys.containsKey("public") && keys.containsKey("signage"));
	}

	@Test
	public void settingsOfAKeyAreCreatedUpdatedReadAndDeleted() throws Exception {
		post("/v1/app/settings/new", "{'key':'signage'}");
		post("/v1/app/settings/signage/new", "{'settings':[{'name':'volume','default':5},{'name':'title','default':'Lobby'},"
				+ "{'name':'muted','default':false},{'name':'zoom','default':1.5}]}");
		JSONObject updated = post("/v1/app/settings/signage/update", "{'settings':[{'name':'volume','value':7},{'name':'other','value':1}]}").json();
		// An unknown name does not fail the whole update: volume is applied, and only the second
		// entry carries INVALID_NAME.
		assertEquals("INVALID_NAME", updated.getJSONArray("settings").getJSONObject(1).getString("error"));

		assertEquals(7, get("/v1/app/settings/signage/volume").json().getInt("value"));
		Map<String, Object> all = new HashMap<String, Object>();
		JSONArray settings = get("/v1/app/settings/signage/all").json().getJSONArray("settings");
		for (int i = 0; i < settings.length(); i++) {
			all.put(settings.getJSONObject(i).getString("name"), settings.getJSONObject(i).get("value"));
		}
		assertEquals("Lobby", all.get("title"));
		assertEquals(false, all.get("muted"));
		// Defaults keep their JSON types: text, boolean and a fractional number. zoom is read
		// through Number so any numeric type in the reply passes.
		assertEquals(1.5, ((Number) all.get("zoom")).doubleValue(), 0.0);

		post("/v1/app/settings/signage/delete", "{'name':'title'}");
		Response deleted = get("/v1/app/settings/signage/title");
		// A deleted setting is gone afterwards and answers 404 with the same INVALID_NAME code as
		// an unknown key.
		assertEquals(404, deleted.status);
		assertEquals("INVALID_NAME", deleted.json().getString("error"));
	}

	@Test
	public void anUnknownKeyAnswers404() throws Exception {
		Response response = get("/v1/app/settings/nokey/all");
		assertEquals(404, response.status);
		assertEquals("INVALID_NAME", response.json().getString("error"));
	}
}
