/*
 * Keeps an ordered list of AudioItems with a current index and repeat and shuffle modes, and steps
 * through it in play order: either display order or a cached random permutation that starts at the
 * current track. PlaylistExpander builds a Playlist on a worker thread from parallel arrays of
 * files, titles, descriptions and type codes, replacing each expandable row with the episodes
 * parsed from its RSS feed, and cancel() can stop it from another thread. PlaylistStorage saves a
 * Playlist as JSON to a private app file through a temp file and reads it back. Both helpers share
 * LoadState, where setState never overwrites CANCELLED.
 */
package com.evvotia.md;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list of one Audio screen, shared by the screen, its playlist manager and AudioService.
 * Items keep their display order; shuffling only changes the play order.
 */
public class Playlist {

    /**
     * In advance(), OFF stops at the end of the play order, ONE_TRACK keeps the current track only
     * on COMPLETED advances, and ALL_TRACKS wraps from last to first; previous() wraps back only
     * with ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SEQUENTIAL plays in display order; SHUFFLE makes playOrder() use the cached random
     * permutation, building one when it is missing or stale.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: next was asked for. COMPLETED: the current track ended (honours ONE_TRACK and the end of the list). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistExpandMode { AUTOMATIC }

    /** Owner activity class name. */
    public String id;
    /** Playlist key, e.g. "Audio548430/playlist_990885_869516_548430". */
    public String name;
    /**
     * Channel metadata copied in by PlaylistExpander.build; with several feed rows, each feed that
     * has a value overwrites the one before it.
     */
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** Asset folder of the ASSET tracks: the key's directory. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read back by PlaylistStorage always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistExpandMode expandMode;

    /** Time the content was produced (expansion); kept across re-saves. */
    long timestamp;

    /**
     * Display order, taken by reference from the constructor's caller; no method here adds or
     * removes items, so display indices stay valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /** Display indices in shuffled play order, or null. */
    private int[] playOrder;
    /**
     * -1 only for an empty list, otherwise within 0..size()-1; volatile so readers outside the
     * synchronized methods see updates made by advance() or previous().
     */
    private volatile int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index outside 0..size()-1, including the -1 of an empty list, yields null rather
        // than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values are ignored and the current track stays; PlaylistStorage.fromJson
        // relies on this to drop a stale saved index.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Matches on owner id and key only, not on content; two null ids or names count as equal.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Compares tracks pairwise in play order with AudioItem.isSameTrack, so the same tracks
     * shuffled differently count as different; in SHUFFLE mode with no cached order, the
     * playOrder() calls shuffle either playlist as a side effect.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.isSameTrack(getItem(order[i]), other.getItem(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * New random play order that starts with the current track; display order stays.
     */
    public synchronized void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        // The current track goes first so that advance() moves on to a new track instead of
        // replaying it; for example, current 2 of four items, pool [0, 1, 3] shuffled to [3, 0,
        // 1], gives play order [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
        playOrder = order;
    }

    /**
     * Moves to the next track in play order. Returns false when there is none (the end of the list
     * without ALL_TRACKS repeat); the current index then stays. COMPLETED with ONE_TRACK repeat keeps
     * the current track.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a COMPLETED advance honours ONE_TRACK: it reports success without moving, so the
        // same track plays again, while a MANUAL next still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // A current index missing from the order gives position -1, so the step below lands on the
        // first entry of the order.
        int position = positionOf(order, currentIndex);
        // Example in display order with three items and current index 2: position 2 has no
        // successor, so ALL_TRACKS wraps to index 0 and the other modes return false.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /** Moves back one step in play order; wraps to the last track only with ALL_TRACKS repeat. */
    public synchronized void previous() {
        if (size() == 0) {
            return;
        }
        int[] order = playOrder();
        // As in advance(), a missing current index gives position -1 and falls through to the
        // first entry.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            // At the start of the order without ALL_TRACKS, previous stays on the first track
            // rather than failing; ONE_TRACK has no effect here.
            currentIndex = order[0];
        }
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Returns the first display index whose uri matches exactly; a null uri never matches,
        // giving -1.
        for (int i = 0; i < size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Only the types array is scanned; the result is true as soon as one type code is
        // expandable, meaning expand() would fetch a feed for that row.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.TrackType.fromCode(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public static void checkConsistency() {
    }

    /**
     * SHUFFLE returns the cached array itself, so callers only read it; SEQUENTIAL builds a fresh
     * identity array each call and leaves the cache alone, so switching back to SHUFFLE reuses the
     * earlier permutation when its length still matches.
     */
    private synchronized int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing cache, or one whose length differs from size(), is replaced by a fresh
            // shuffle around the current track.
            if (playOrder == null || playOrder.length != size()) {
                shuffle();
            }
            return playOrder;
        }
        int[] order = new int[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a Playlist: on the screen from its track arrays (withResources) or as an empty skeleton,
     * in a playlist manager by expanding the track arrays, fetching each feed row's episodes.
     */
    public static class PlaylistExpander {

        public String key;
        public String id;
        public PlaylistExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String artwork;
        public String category;

        /**
         * Collected in row order; an expandable row's episodes take its place among the plain
         * rows, and the row's own title and description are not used.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() runs on a different thread from expand(); once CANCELLED,
         * setState never changes it again.
         */
        private volatile PlaylistStorage.LoadState state = PlaylistStorage.LoadState.PENDING;
        /**
         * The feed connection in progress, published so cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String key) {
            this.id = id;
            this.key = key;
        }

        /** Adds one item per row of the four arrays, without network. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            addRows(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        /** Worker thread: adds the plain rows and, for each feed row, the episodes of its RSS 2.0 feed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistStorage.LoadState.RUNNING;
            try {
                // Cancellation is checked before each row, and readFeed also checks it per parser
                // event.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (AudioItem.TrackType.fromCode(types[i]).isExpandable()) {
                        readFeed(files[i]);
                    } else {
                        addRows(new String[] {files[i]}, new String[] {titles[i]}, new String[] {descriptions[i]}, new String[] {types[i]});
                    }
                }
                setState(PlaylistStorage.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistStorage.LoadState.FAILED);
            }
            return this;
        }

        /** The built playlist, or null after a failed or cancelled expansion. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistStorage.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = key;
            // folder is the key's part before the last slash, e.g.
            // "Audio548430/playlist_990885_869516_548430" gives "Audio548430"; a key without a
            // slash, or with only a leading one, leaves folder null.
            if (key != null && key.lastIndexOf('/') > 0) {
                playlist.folder = key.substring(0, key.lastIndexOf('/'));
            }
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.expandMode = expandMode;
            // Null modes keep the Playlist defaults, SEQUENTIAL and OFF.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // Shuffling here, while the current index is still 0, puts the first display item
            // first in play order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            // Written directly, not through setState, so cancellation always takes effect.
            state = PlaylistStorage.LoadState.CANCELLED;
            // The field is read once into a local, since the worker's finally block may clear it
            // at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStorage.LoadState.PENDING;
        }

        private synchronized void setState(PlaylistStorage.LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        private void addRows(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromCode(types[i])));
            }
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                // Any status but 200 becomes an IOException, which fails the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName() gives the local name and getNamespace() is empty
                // only for plain RSS elements, which lets the code tell them from namespaced
                // extension elements of the same name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // Stack of open element names: pushed at each start tag, popped at its end tag, or
                // by text() for elements whose end tag it consumes.
                List<String> path = new ArrayList<>();
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(parser.getName()) && item != null) {
                            // An episode is kept only if an enclosure gave it a URL; one without
                            // an enclosure is dropped.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                        path.remove(path.size() - 1);
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                    boolean rss = "".equals(parser.getNamespace());
                    path.add(tag);
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    } else if ("item".equals(parent) && item != null) {
                        if (rss && "title".equals(tag)) {
                            item.title = text(parser, path);
                        } else if (rss && "description".equals(tag)) {
                            item.description = text(parser, path);
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("channel".equals(parent)) {
                        if (rss && "description".equals(tag)) {
                            description = text(parser, path);
                        } else if ("author".equals(tag)) {
                            author = text(parser, path);
                        } else if ("category".equals(tag)) {
                            category = rss ? text(parser, path) : parser.getAttributeValue(null, "text");
                        } else if ("image".equals(tag) && !rss) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if ("image".equals(parent) && "url".equals(tag) && path.size() == 4) {
                        artwork = text(parser, path);
                    }
                }
            } finally {
                // Cleared before disconnecting so a later cancel() finds no connection to close.
                connection = null;
                c.disconnect();
            }
        }

        /** Reads a leaf element's text; the parser then stands on its end tag, which is popped here. */
        private static String text(XmlPullParser parser, List<String> path) throws IOException, XmlPullParserException {
            // nextText() throws if the element has child elements, which fails the whole
            // expansion; surrounding whitespace is trimmed.
            String text = parser.nextText().trim();
            path.remove(path.size() - 1);
            return text;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files (&lt;Screen&gt;_playlist.json).
     */
    public static class PlaylistStorage {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public, so another thread can set CANCELLED to stop a load between 8 KB reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Time the loaded playlist's content was produced (epoch ms). */
        public long timestamp;

        /**
         * Given by the constructor for save(), replaced by each successful load(); null before
         * either.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent; bad JSON leaves the state FAILED. */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // Returns the playlist as last loaded or given; null for the default constructor until
            // a load succeeds.
            return playlist;
        }

        /** Writes through a temporary file that then replaces the old one. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            String json;
            try {
                json = toJson(playlist).toString();
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            String temp = filename + ".tmp";
            try (FileOutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                out.write(json.getBytes("UTF-8"));
            }
            // The old file is replaced only by a fully written temp file, so an interrupted write
            // never leaves a half-written playlist under filename.
            if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot replace " + filename);
            }
            setState(LoadState.DONE);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private synchronized void setState(LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", p.timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("category", p.category);
            // A null expandMode puts a null value, which org.json treats as removing the key;
            // fromJson's has() check then leaves it null.
            json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray order = new JSONArray();
            // A missing play order is written as an empty array, which fromJson reads back as no
            // order.
            if (p.playOrder != null) {
                for (int i : p.playOrder) {
                    order.put(i);
                }
            }
            json.put("playOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("uri", item.uri);
                // trackType is stored by enum name and read back with valueOf, not with the code
                // that fromCode parses.
                o.put("trackType", item.trackType.name());
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, trackType, timestamp, shuffleMode, repeatMode, playOrder and currentIndex are
            // required; a missing one throws JSONException.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.optString("uri", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            if (json.has("expandMode")) {
                p.expandMode = PlaylistExpandMode.valueOf(json.getString("expandMode"));
            }
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("playOrder");
            // The saved order is kept only when its length matches the items and is non-zero;
            // otherwise it stays null and playOrder() reshuffles on first use in SHUFFLE mode. For
            // example, three items with a saved empty array give null.
            if (order.length() == items.size() && order.length() > 0) {
                p.playOrder = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    p.playOrder[i] = order.getInt(i);
                }
            }
            // Set after the items exist so the range check works; an out-of-range saved index
            // leaves the constructor's 0, or -1 for no items.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
