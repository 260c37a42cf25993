/*
 * Checks the work the server does when it starts. It reconciles the files cache folder with the
 * file rows, keeping only entries that have both a row and a file. It also stamps the first line
 * of err.log.0 with the local time. The first test restarts the server through the harness's
 * stopServer and startServer, so the start-up pass runs against the state it has set up.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class StartTest extends ApiHarness {

	@Test
	public void startDropsCacheFilesWithoutRowAndRowsWithoutFile() throws Exception {
		// Both the upload and the plain post create a row and a cache file named by the returned
		// id in getExternalFilesDir(null); the delete below returns true only because that file
		// exists.
		String kept = upload("/v1/files/new", "abc".getBytes(), "downloadPath", "/user-data/kept.txt", "fileSize", "3").json().getString("id");
		String lost = post("/v1/files/new", "{'downloadPath':'/user-data/lost.txt','fileSize':3}").json().getString("id");
		File cache = app.getExternalFilesDir(null);
		// Deleting this file leaves a row with no file.
		assertTrue(new File(cache, lost).delete());
		// This file has no row.
		File stray = new File(cache, "stray");
		assertTrue(stray.createNewFile());

		// The restart is what triggers the reconciliation; without it the stray file and the lost
		// row would both remain.
		stopServer();
		startServer();

		assertFalse(stray.exists());
		assertTrue(new File(cache, kept).exists());
		// Only the kept entry should be listed, so the row whose file went missing must have been
		// dropped at start.
		JSONArray items = get("/v1/files/find").json().getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(kept, items.getJSONObject(0).getString("id"));
	}

	@Test
	public void errLogTimestampsCarryTheTime() throws Exception {
		List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "err.log.0").toPath(), StandardCharsets.UTF_8);
		// The stamp is everything before the first " =====" marker on the first line.
		String stamp = lines.get(0).substring(0, lines.get(0).indexOf(" ====="));
		// The single d parses one-digit and two-digit days alike, and the parse uses the JVM
		// default time zone, so the log must also write local time.
		long written = new SimpleDateFormat("yyyy-MM-d HH:mm:ss").parse(stamp).getTime();
		// The stamp must lie within 120000 ms (two minutes) of now. The stamp is the failure
		// message, so a mismatch shows what was written.
		assertTrue(stamp, Math.abs(System.currentTimeMillis() - written) < 120000);
	}
}
