/*
 * Tests the file cache endpoints under /v1/files. Records are created from JSON or from a
 * multipart upload, found with paging, read by id, and deleted one at a time or in bulk. Their
 * bytes live in the app's external files directory under the record id. Uploads are checked for
 * truncation at the declared size and for resuming at a seek offset.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileCacheTest extends ApiHarness {

	private String newFile(String downloadPath) throws Exception {
		// Creates a record with no bytes behind it, so it stays incomplete.
		return post("/v1/files/new", "{'downloadPath':'" + downloadPath + "','fileSize':10,'mimeType':'text/plain'}").json().getString("id");
	}

	/**
	 * Whether this process still holds the file open, as /proc/self/fd lists it.
	 */
	private static boolean isOpen(File file) throws Exception {
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// Each fd entry is a symbolic link to an open file; the canonical form is used
					// so links in the path do not hide a match.
					if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) {
						return true;
					}
				} catch (IOException e) {
					// the descriptor was closed while listing
				}
			}
		}
		return false;
	}

	@Test
	public void newFilesAreFoundAndReadById() throws Exception {
		String first = newFile("/user-data/one.txt");
		String second = upload("/v1/files/new", "0123456789".getBytes(), "downloadPath", "/user-data/two.txt", "fileSize", "10").json().getString("id");

		assertEquals(2, get("/v1/files/find").json().getJSONArray("items").length());
		JSONObject record = get("/v1/files/" + first).json();
		assertEquals("/user-data/one.txt", record.getString("downloadPath"));
		// A JSON-only record is incomplete, while the upload that delivered all 10 declared bytes
		// is completed.
		assertFalse(record.getBoolean("completed"));
		assertTrue(get("/v1/files/" + second).json().getBoolean("completed"));
		// The upload must not leave its file descriptor open after replying.
		assertFalse(isOpen(new File(app.getExternalFilesDir(null), second)));
		// An unknown id answers an error field starting with Record not found.
		assertTrue(get("/v1/files/nosuchid").json().getString("error").startsWith("Record not found"));
	}

	@Test
	public void findPagesWithNextPageToken() throws Exception {
		newFile("/user-data/a");
		newFile("/user-data/b");
		newFile("/user-data/c");

		JSONObject page = get("/v1/files/find?maxResults=2").json();
		assertEquals(2, page.getJSONArray("items").length());
		// The first page's token goes back as pageToken. The last page holds the one remaining
		// record and still carries a token: 3, the number of records passed.
		page = get("/v1/files/find?maxResults=2&pageToken=" + page.getInt("nextPageToken")).json();
		assertEquals(1, page.getJSONArray("items").length());
		assertEquals(3, page.getInt("nextPageToken"));
	}

	@Test
	public void deleteAndDeleteAllRemoveRecordsAndFiles() throws Exception {
		String kept = newFile("/user-data/kept");
		String deleted = newFile("/user-data/deleted");
		String usb1 = newFile("/usbdata/one");
		String usb2 = newFile("/usbdata/two");
		File cache = app.getExternalFilesDir(null);

		post("/v1/files/delete", "{'id':'" + deleted + "'}");
		// deleteAll with an empty body removes the /usbdata records and their files but keeps the
		// /user-data record, as the checks below expect.
		post("/v1/files/deleteAll", "{}");

		JSONArray items = get("/v1/files/find").json().getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(kept, items.getJSONObject(0).getString("id"));
		// Deleted records lose their cache files too, which are named by id.
		assertFalse(new File(cache, deleted).exists() || new File(cache, usb1).exists() || new File(cache, usb2).exists());
	}

	@Test
	public void anUploadPastTheDeclaredSizeIsTruncatedAndCompleted() throws Exception {
		// Ten bytes arrive for a declared size of 4.
		JSONObject record = upload("/v1/files/new", "0123456789".getBytes(), "downloadPath", "/user-data/long.txt", "fileSize", "4").json();

		assertTrue(record.getBoolean("completed"));
		// Only the first 4 bytes, "0123", are kept, and the record counts as completed.
		assertEquals("0123", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), record.getString("id")).toPath())));
	}

	@Test
	public void aShortUploadResumesAtSeekUntilCompleted() throws Exception {
		JSONObject record = upload("/v1/files/new", "012345".getBytes(), "downloadPath", "/user-data/short.txt", "fileSize", "10").json();
		assertFalse(record.getBoolean("completed"));
		String id = record.getString("id");

		// Six bytes are held, so seek 7 would leave a gap and is refused.
		assertTrue(upload("/v1/files/" + id, "x".getBytes(), "seek", "7").json().getString("error").startsWith("Seek over"));
		// Seek 4 rewrites from byte 4: "0123" + "abcdef" gives all 10 declared bytes.
		JSONObject resumed = upload("/v1/files/" + id, "abcdef".getBytes(), "seek", "4").json();
		assertTrue(resumed.getBoolean("completed"));
		assertEquals(10, resumed.getLong("transferredSize"));
		assertEquals("0123abcdef", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), id).toPath())));
		// Once completed, the file takes no further writes, even at seek 0.
		assertTrue(upload("/v1/files/" + id, "z".getBytes(), "seek", "0").json().has("error"));
	}
}
