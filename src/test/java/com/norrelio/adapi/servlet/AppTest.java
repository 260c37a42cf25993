/*
 * Tests the app launch endpoints. start, fallback and wallpaper store an intent description that
 * GET returns. switch launches the stored start or fallback app, or the console's launcher for
 * home, through AutoRecoverer. exec launches a described intent directly. Launched intents are
 * read from Robolectric's record of started activities.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrelio.console.AutoRecoverer;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends ApiHarness {

	@Test
	public void startFallbackAndWallpaperStoreAndReturnTheirDescriptions() throws Exception {
		post("/v1/app/start", "{'packageName':'com.example.player','className':'com.example.player.Main','uri':'','action':''}");
		post("/v1/app/fallback", "{'packageName':'com.example.fallback'}");
		post("/v1/app/wallpaper", "{'packageName':'com.example.wallpaper','uri':'file:///mnt/ext/w.png'}");

		JSONObject start = get("/v1/app/start").json();
		assertEquals("com.example.player.Main", start.getString("className"));
		// Empty uri and action strings are stored as absent, so the reply leaves those fields out.
		assertFalse(start.has("uri"));
		assertFalse(start.has("action"));
		// The fallback was saved without an action and comes back with VIEW.
		assertEquals("android.intent.action.VIEW", get("/v1/app/fallback").json().getString("action"));
		assertEquals("file:///mnt/ext/w.png", get("/v1/app/wallpaper").json().getString("uri"));
	}

	@Test
	public void switchLaunchesThroughAutoRecovererWithClientCredentials() throws Exception {
		post("/v1/app/start", "{'packageName':'com.example.player','className':'com.example.player.Main'}");
		post("/v1/app/fallback", "{'packageName':'com.example.fallback','className':'com.example.fallback.Main'}");

		// The switch reply names the package it launched.
		assertEquals("com.example.player", post("/v1/app/switch", "{'mode':'start'}").json().getString("packageName"));
		Intent start = launched("start");
		assertEquals("com.example.player.Main", start.getComponent().getClassName());
		// Each launched app gets client credentials as extras, and the client ids differ between
		// the start and fallback packages.
		assertNotNull(start.getStringExtra("com.norrelio.adapi.android.extra.client_secret"));

		post("/v1/app/switch", "{'mode':'fallback'}");
		Intent fallback = launched("fallback");
		assertNotEquals(start.getStringExtra("com.norrelio.adapi.android.extra.client_id"),
				fallback.getStringExtra("com.norrelio.adapi.android.extra.client_id"));

		post("/v1/app/switch", "{'mode':'home'}");
		Intent home = launched("home");
		assertEquals("com.norrelio.console.SignageLauncher", home.getComponent().getClassName());
		// home starts SignageLauncher and hands it the same access token the harness set.
		assertEquals(TOKEN, home.getStringExtra("intent_accesstoken"));
	}

	@Test
	public void switchWithAnUnknownModeLaunchesNothing() throws Exception {
		assertEquals("not supported mode", post("/v1/app/switch", "{'mode':'sideways'}").json().getString("error"));
		// An unknown mode answers an error and starts no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void execLaunchesTheDescribedIntent() throws Exception {
		post("/v1/app/exec", "{'packageName':'com.example.viewer','uri':'http://localhost/a.png','extras':[{'name':'slide','value':'3'}]}");

		// exec is not wrapped in AutoRecoverer: the described intent is itself the started
		// activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.viewer", intent.getPackage());
		// No action was given, so the intent defaults to VIEW with the uri as its data, and each
		// extras entry becomes a string extra.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/a.png", intent.getDataString());
		assertEquals("3", intent.getStringExtra("slide"));
		assertEquals("exec", intent.getStringExtra("com.norrelio.adapi.android.extra.launch_mode"));
	}

	/**
	 * The activity started last goes to AutoRecoverer, which carries the launched intent.
	 */
	private Intent launched(String mode) {
		// getNextStartedActivity removes what it returns, so successive calls walk the started
		// activities in order.
		Intent proxy = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoRecoverer.class.getName(), proxy.getComponent().getClassName());
		// PROXIED_INTENT carries the real target, whose launch_mode extra names the switch mode.
		Intent target = proxy.getParcelableExtra("PROXIED_INTENT");
		assertEquals(mode, target.getStringExtra("com.norrelio.adapi.android.extra.launch_mode"));
		return target;
	}
}
