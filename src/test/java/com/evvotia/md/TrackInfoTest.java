/*
 * Runs MetadataTask and AssetInfoTask the way a screen does. Each task is executed and waited on
 * for up to 30 seconds, then the main looper is idled so its callbacks run. MetadataTask is given
 * a stream URL whose path is never served; only /7.html exists, so a success proves the task asks
 * that page on the same host and port. The comma list in the page is mapped in order onto
 * LookupResult. Each failure is reported as an onError code followed by the shared empty result.
 */
package com.evvotia.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/** What a screen's live callback receives, in order: "error <url> <code>", then the result. */
	private final List<Object> calls = new ArrayList<>();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Binds a free port and serves the given page and status at /7.html. It returns a stream URL
	 * on the same port whose own path has no handler.
	 */
	private String serve(final int status, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// The body is sent whatever the status, so a 404 still carries a page.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/**
	 * The callback records results and errors in arrival order, so a failure shows as two entries.
	 */
	private void lookUp(String url) throws Exception {
		MetadataTask task = new MetadataTask(new MetadataTask.Callback() {
			@Override
			public void onResult(LookupResult result) {
				calls.add(result);
			}

			@Override
			public void onError(String badUrl, int code) {
				calls.add("error " + badUrl + " " + code);
			}
		});
		// get waits for the background work, and AsyncTask delivers onPostExecute on the main
		// looper, which is idled next.
		task.execute(url).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageFillsEveryField() throws Exception {
		// Maps 3,1,7,32,2,128 onto current, status, peak, max, unique and bitrate. Everything
		// after the sixth comma is the title, including its own comma.
		lookUp(serve(200, "<html><body>3,1,7,32,2,128,Artist - Song, Part 1</body></html>"));
		assertEquals(1, calls.size());
		LookupResult result = (LookupResult) calls.get(0);
		assertEquals(3, result.currentListeners);
		assertEquals(1, result.serverStatus);
		assertEquals(7, result.peakListeners);
		assertEquals(32, result.maxListeners);
		assertEquals(2, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, Part 1", result.getStreamTitle());
	}

	@Test
	public void pageThatIsNoStatusPageGivesARememberedError() throws Exception {
		String url = serve(200, "<html><body>Welcome</body></html>");
		lookUp(url);
		// A 200 page without the status list gives code -3, then the very same empty instance, as
		// assertSame shows.
		assertEquals("error " + url + " -3", calls.get(0));
		assertSame(LookupResult.empty(), calls.get(1));
		server.stop(0);
		calls.clear();
		url = serve(404, "<html><body>Not found</body></html>");
		lookUp(url);
		// A non-200 answer gives -1, whatever the page holds.
		assertEquals("error " + url + " -1", calls.get(0));
		assertSame(LookupResult.empty(), calls.get(1));
	}

	@Test
	public void serverThatDoesNotAnswerGivesTheNetworkError() throws Exception {
		// Stopping the server before the lookup leaves the port closed, so the connection fails
		// and -2 is reported.
		String url = serve(200, "");
		server.stop(0);
		server = null;
		lookUp(url);
		assertEquals("error " + url + " -2", calls.get(0));
		assertSame(LookupResult.empty(), calls.get(1));
	}

	@Test
	public void assetTagsReachArtistAlbumAndYear() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// Opens an empty temporary file with offset 0 and length 0; only the descriptor matters,
		// since the tags come from the shadow.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// Keys the fake tags by the same descriptor, offset and length the task will hand to the
		// retriever.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A one-element array lets the lambda store the callback's value for the asserts.
		final TrackInfo[] info = new TrackInfo[1];
		new AssetInfoTask(trackInfo -> info[0] = trackInfo).execute(afd).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Band", info[0].artist);
		assertEquals("First", info[0].album);
		assertEquals("1999", info[0].year);
	}
}
