// Stand-in for the outside servers the app talks to (dev/demo only, not shipped):
//  - the podcast host:  /podcast.xml (RSS 2.0 feed built from media/episodes/), /episodes/<file>, /cover.png
//  - the download host: /files/<file> (media/files/)
//  - the stream server: /stream (endless WAV looping the file in media/stream/) and its SHOUTcast v1 /7.html
// Run from the repo root: java stubs/StubServer.java [port]   (default 8642, listens on 127.0.0.1 only)
// Titles come from file names: "Episode_2_Tones_and_Tunes.wav" -> "Episode 2 Tones and Tunes".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves local HTTP copies of a podcast host, a download host and a stream server from files under
 * the media folder, using the JDK's built-in HttpServer on a cached thread pool. The stream
 * endpoint loops one WAV file's PCM in real time, a tenth of a second per 100 ms, and counts
 * listeners under the class lock. The 7.html endpoint reports those counts as one comma-separated
 * line.
 */
public class StubServer {
	static final int MAX_LISTENERS = 32;
	static final String CHANNEL_TITLE = "Stub Podcast";
	static final String CHANNEL_AUTHOR = "Evvotia Stub Host";
	static final String CHANNEL_DESCRIPTION = "Short generated tones served by the local stand-in podcast host.";
	static final String CHANNEL_CATEGORY = "Music";
	static final String STATION_NAME = "Stub Radio";

	static Path media;
	static int port;
	static byte[] streamPcm;      // PCM data of the looped stream file (no header)
	static byte[] streamHeader;   // its 44-byte WAV header, sizes set to "endless"
	static int streamByteRate;    // bytes per second, from the file's header
	static String streamTitle = "";
	// listener state, guarded by the class lock
	static int current, peak;
	static final Map<String, Integer> openByAddress = new HashMap<>();

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		media = Files.isDirectory(Path.of("stubs/media")) ? Path.of("stubs/media") : Path.of("media");
		loadStream();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/podcast.xml", StubServer::feed);
		server.createContext("/episodes/", ex -> file(ex, media.resolve("episodes")));
		server.createContext("/files/", ex -> file(ex, media.resolve("files")));
		server.createContext("/cover.png", ex -> file(ex, media));
		server.createContext("/stream", StubServer::stream);
		server.createContext("/7.html", StubServer::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer on http://localhost:" + port + "/ (podcast.xml, episodes/, files/, stream, 7.html), media " + media.toAbsolutePath());
	}

	static void loadStream() throws IOException {
		Path f = list(media.resolve("stream")).findFirst().orElse(null);
		if (f == null) return;
		byte[] wav = Files.readAllBytes(f);
		streamByteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
		streamHeader = java.util.Arrays.copyOf(wav, 44);
		for (int i : new int[] {4, 40}) for (int k = 0; k < 4; k++) streamHeader[i + k] = (byte) 0xff;
		streamPcm = java.util.Arrays.copyOfRange(wav, 44, wav.length);
		streamTitle = title(f).replace("<", "");
	}

	static Stream<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return Stream.empty();
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()).stream();
		}
	}

	static String title(Path f) {
		String n = f.getFileName().toString();
		return n.substring(0, n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length()).replace('_', ' ');
	}

	static String type(Path f) {
		String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
		return n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".ogg") ? "audio/ogg"
				: n.endsWith(".png") ? "image/png" : "application/octet-stream";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void feed(HttpExchange ex) throws IOException {
		String base = "http://localhost:" + port;
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
				.append("<title>").append(esc(CHANNEL_TITLE)).append("</title>\n<link>").append(base).append("/</link>\n")
				.append("<description>").append(esc(CHANNEL_DESCRIPTION)).append("</description>\n")
				.append("<itunes:author>").append(esc(CHANNEL_AUTHOR)).append("</itunes:author>\n")
				.append("<image><url>").append(base).append("/cover.png</url><title>").append(esc(CHANNEL_TITLE))
				.append("</title><link>").append(base).append("/</link></image>\n")
				.append("<itunes:image href=\"").append(base).append("/cover.png\"/>\n")
				.append("<category>").append(esc(CHANNEL_CATEGORY)).append("</category>\n")
				.append("<itunes:category text=\"").append(esc(CHANNEL_CATEGORY)).append("\"/>\n");
		for (Path f : (Iterable<Path>) list(media.resolve("episodes"))::iterator) {
			String name = f.getFileName().toString(), t = esc(title(f));
			long size = Files.size(f);
			x.append("<item>\n<title>").append(t).append("</title>\n")
					.append("<description>").append(t).append(", a short generated tone (").append(size / 1024)
					.append(" KB).</description>\n<itunes:author>").append(esc(CHANNEL_AUTHOR)).append("</itunes:author>\n")
					.append("<enclosure url=\"").append(base).append("/episodes/").append(esc(name))
					.append("\" length=\"").append(size).append("\" type=\"").append(type(f)).append("\"/>\n")
					.append("<guid>").append(base).append("/episodes/").append(esc(name)).append("</guid>\n")
					.append("<pubDate>").append(rfc822.format(new Date(Files.getLastModifiedTime(f).toMillis())))
					.append("</pubDate>\n</item>\n");
		}
		send(ex, 200, "application/rss+xml; charset=utf-8", x.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange ex, Path dir) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Path f = dir.resolve(name);
		if (name.isEmpty() || name.startsWith(".") || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type(f));
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(f)));
		ex.sendResponseHeaders(200, head ? -1 : Files.size(f));   // a GET gets its Content-Length here
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) Files.copy(f, out);
		}
	}

	static void stream(HttpExchange ex) throws IOException {
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		synchronized (StubServer.class) {
			if (streamPcm == null || current >= MAX_LISTENERS) {
				send(ex, 503, "text/plain", "Stream unavailable\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			current++;
			peak = Math.max(peak, current);
			openByAddress.merge(address, 1, Integer::sum);
		}
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.getResponseHeaders().set("icy-name", STATION_NAME);
		// The request's Icy-MetaData header is never read here, so no icy-metaint header is sent
		// and no title blocks are mixed into the audio, unlike an ICY stream server, which inserts
		// metadata blocks when a client asks for them.
		ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(200, 0);
			out.write(streamHeader);
			int chunk = Math.max(1, streamByteRate / 10), pos = 0;
			while (true) {   // real-time pace: a tenth of a second every 100 ms, looping the file
				int n = Math.min(chunk, streamPcm.length - pos);
				out.write(streamPcm, pos, n);
				out.flush();
				pos = (pos + n) % streamPcm.length;
				Thread.sleep(100L * n / chunk);
			}
		} catch (IOException | InterruptedException closed) {
			// the listener went away
		} finally {
			synchronized (StubServer.class) {
				current--;
				openByAddress.computeIfPresent(address, (a, c) -> c > 1 ? c - 1 : null);
			}
		}
	}

	static int bitrate() {
		return streamByteRate * 8 / 1000;
	}

	static void status(HttpExchange ex) throws IOException {
		String body;
		synchronized (StubServer.class) {
			body = "<html><body>" + current + "," + (streamPcm != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
					+ openByAddress.size() + "," + bitrate() + "," + streamTitle + "</body></html>";
		}
		send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}
}
