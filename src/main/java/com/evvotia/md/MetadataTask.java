/*
 * Fetches the status page in doInBackground, keeps at most 4096 bytes, strips the tags and splits
 * the rest into six numbers and a title for a LookupResult. A failure returns null after setting
 * error, and onPostExecute then calls onError before passing LookupResult.empty() to onResult, so
 * onResult runs once for every completed task.
 */
package com.evvotia.md;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server:
 * <pre>&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,song title&lt;/body&gt;&lt;/html&gt;</pre>
 * The song title may hold commas. Error codes: -1 no status page (bad URL, HTTP status other
 * than 200), -2 network failure, -3 the page is not a status page.
 */
final class MetadataTask extends TrackInfoLoader<String, LookupResult> {
	interface Callback {
		void onResult(LookupResult result);

		void onError(String url, int code);
	}

	private static final int MAX_PAGE = 4096;

	private final Callback callback;
	/**
	 * Set in doInBackground and read in onPostExecute, carrying the failed URL and code between
	 * the two steps.
	 */
	private String url;
	private int error;

	MetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected LookupResult doInBackground(String... urls) {
		url = urls[0];
		String page = "";
		try {
			URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
			// A scheme that does not give an HTTP connection, such as file:, counts as no status
			// page (-1).
			if (!(connection instanceof HttpURLConnection)) {
				error = -1;
				return null;
			}
			HttpURLConnection http = (HttpURLConnection) connection;
			// A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
			http.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			try {
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return null;
				}
				InputStream in = http.getInputStream();
				byte[] buffer = new byte[MAX_PAGE];
				int length = 0;
				int count;
				// Reads until the buffer is full, the stream ends or the text so far holds
				// "</body>"; the page is decoded again after every chunk, so longer pages are cut
				// at 4096 bytes.
				while (length < MAX_PAGE && (count = in.read(buffer, length, MAX_PAGE - length)) > 0) {
					length += count;
					page = new String(buffer, 0, length, "UTF-8");
					if (page.toLowerCase(Locale.US).contains("</body>")) {
						break;
					}
				}
				in.close();
			} finally {
				http.disconnect();
			}
		} catch (MalformedURLException e) {
			error = -1;
			return null;
		} catch (IOException e) {
			error = -2;
			return null;
		}
		// Tags are removed, and the split limit of 7 keeps commas in the title. Example:
		// "<body>5,1,9,100,4,128,Song, Live</body>" gives 5, 1, 9, 100, 4, 128 and "Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, as on an empty or plain HTML page, means the page is not a
		// status page.
		if (fields.length != 7) {
			error = -3;
			return null;
		}
		try {
			return new LookupResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			error = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		// onError always comes before onResult for a failed lookup.
		if (result == null) {
			callback.onError(url, error);
			result = LookupResult.empty();
		}
		callback.onResult(result);
	}
}
