/*
 * Tests the route that serves cached files at /v1 plus their downloadPath. The newest completed
 * upload for a path wins, and its metadata becomes the response headers. A long download must not
 * block other requests. Access depends on the Host header and the token.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

public class ContentTest extends ApiHarness {

	private void cache(String body, String etag) throws Exception {
		// fileSize is body.length(), which equals the byte count only because the text is ASCII.
		upload("/v1/files/new", body.getBytes(), "downloadPath", "/user-data/news/today.txt", "fileSize", String.valueOf(body.length()),
				"etag", etag, "mimeType", "text/plain", "modifiedDate", "2026-03-05T14:07:09.9999999Z");
	}

	@Test
	public void theNewestCompletedFileIsServedWithItsHeaders() throws Exception {
		cache("old news", "v1");
		cache("fresh news", "v2");

		Response response = send("GET", "localhost", "/v1/user-data/news/today.txt", null, null);
		assertEquals(200, response.status);
		assertEquals("fresh news", response.body);
		assertEquals("v2", response.header("ETag"));
		assertEquals("text/plain", response.header("Content-Type"));
		// The seven-digit fraction is dropped, not rounded up, so the seconds stay at 09.
		assertEquals("Thu, 05 Mar 2026 14:07:09 GMT", response.header("Last-Modified"));

		Response head = send("HEAD", "localhost", "/v1/user-data/news/today.txt", null, null);
		// HEAD reports the length of "fresh news", 10 bytes, and sends no body.
		assertEquals("10", head.header("Content-Length"));
		assertEquals("", head.body);
	}

	@Test
	public void aSlowDownloadDoesNotHoldUpOtherRequests() throws Exception {
		// 32 MiB is far more than the socket buffers hold, so the server cannot finish writing to
		// the slow reader.
		byte[] large = new byte[32 * 1024 * 1024];
		upload("/v1/files/new", large, "downloadPath", "/user-data/large.bin", "fileSize", String.valueOf(large.length));

		try (Socket slow = new Socket("127.0.0.1", port())) {
			slow.getOutputStream().write("GET /v1/user-data/large.bin HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			// Reading one byte shows the download has begun. The rest stays unread while the HEAD
			// request runs on a second connection.
			slow.getInputStream().read();
			assertEquals(200, send("HEAD", "localhost", "/v1/user-data/large.bin", null, null).status);
		}
	}

	@Test
	public void accessNeedsLocalhostFromLoopbackOrAToken() throws Exception {
		cache("news", "v1");

		assertEquals(403, send("GET", "127.0.0.1", "/v1/user-data/news/today.txt", null, null).status);
		assertEquals("news", send("GET", "127.0.0.1", withToken("/v1/user-data/news/today.txt"), null, null).body);
		// Only reads are allowed: DELETE answers 405, and a path with no cached file answers 404.
		assertEquals(405, send("DELETE", "localhost", "/v1/user-data/news/today.txt", null, null).status);
		assertEquals(404, send("GET", "localhost", "/v1/user-data/news/none.txt", null, null).status);
	}
}
