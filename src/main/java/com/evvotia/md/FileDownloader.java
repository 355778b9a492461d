/*
 * Keeps a FIFO queue of download requests whose lock also guards the current request and the
 * working flag, which the main-thread onStartCommand and one worker thread share. A start either
 * queues the intent, launching the worker if none runs, or cancels: matching queued requests are
 * dropped and the running one is flagged. The worker takes requests one at a time, connects
 * through open(), streams into a ".part" file that is renamed on success, and reports each step
 * via broadcast(). When the queue empties it posts a stop check to the main thread, which stops
 * the service only if no new request restarted work.
 */
package com.evvotia.md;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads files over HTTP, one at a time on a worker thread, into the TO_PATH of each request.
 * Intents are taken on the main thread, so a CANCEL reaches a running download. Reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras.
 */
public class FileDownloader extends Service {
    /**
     * Every status goes out as this prefix plus a word, e.g. PREFIX + "PROGRESS"; receivers filter
     * on the full action and on CATEGORY_DEFAULT, which broadcast() always adds.
     */
    private static final String PREFIX = "com.evvotia.md.FileDownloader.broadcast.";

    /**
     * Pending requests in arrival order. Its lock also covers current, working and the flag reset
     * in work(), so onStartCommand, cancel() and work() never see a half-updated state.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();
    /**
     * The request the worker is downloading, or null between requests; written only under the
     * queue lock so cancel() can compare against it.
     */
    private Intent current;
    /**
     * Read without the lock by download() and open() on the worker thread and set by cancel() on
     * the main thread, hence volatile; work() clears it before each request so a cancel never
     * carries over to the next one.
     */
    private volatile boolean cancelled;
    /**
     * True from the moment a worker thread is started until work() finds the queue empty; the test
     * and the set both happen under the queue lock, so at most one worker exists.
     */
    private boolean working;
    /**
     * The newest start id; stopSelf(int) stops the service only when given the most recent id, and
     * this field is written and read on the main thread.
     */
    private int lastStartId;
    /**
     * Main-looper handler through which the worker hands its final stop check back to the thread
     * that runs onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Has the system create the app's folder on external storage, which holds the cache folder.
        getExternalFilesDir(null);
    }

    /**
     * No binding: clients drive the service only with startService intents and learn results from
     * the local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call carries either CANCEL, matched by FROM_URI and TIMESTAMP (a missing timestamp
     * reads as 0), or any other action, which is queued as a download. START_NOT_STICKY means a
     * killed service is not restarted with a null intent, so queued requests are lost with the
     * process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        synchronized (queue) {
            if ("com.evvotia.md.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra("com.evvotia.md.extra.FROM_URI"), intent.getLongExtra("com.evvotia.md.extra.TIMESTAMP", 0L));
            } else {
                queue.add(intent);
                // Further requests only join the queue that the running worker is draining.
                if (!working) {
                    working = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader").start();
                }
            }
            // working is still false here only when a CANCEL arrived while idle, so the service
            // stops at once instead of waiting for a worker that was never started.
            if (!working)
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * A request matches when its FROM_URI equals uri and it was made no later than timestamp; a
     * null uri matches nothing. Example: a cancel stamped 1000 removes requests stamped 0 or 1000
     * but keeps one stamped 1001, so a download requested again after the cancel survives.
     */
    private static boolean matches(Intent request, String uri, long timestamp) {
        return uri != null && uri.equals(request.getStringExtra("com.evvotia.md.extra.FROM_URI"))
                && request.getLongExtra("com.evvotia.md.extra.TIMESTAMP", 0L) <= timestamp;
    }

    /**
     * Drops queued requests for uri made up to timestamp, and has the running one stop at its next
     * read (a stalled server ends it with the read timeout).
     */
    private void cancel(String uri, long timestamp) {
        // Removal goes through the iterator so the list can shrink while it is walked; each
        // dropped request gets its own CANCELLED broadcast because no worker will ever report it.
        for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
            Intent request = it.next();
            if (matches(request, uri, timestamp)) {
                it.remove();
                broadcast("CANCELLED", request);
            }
        }
        // The running download is not interrupted here; the read loop and open() see the flag, and
        // download() then reports CANCELLED itself.
        if (current != null && matches(current, uri, timestamp))
            cancelled = true;
    }

    /**
     * Runs on the worker thread. Each download happens outside the lock, so new requests and
     * cancels are taken while it runs.
     */
    private void work() {
        while (true) {
            Intent request;
            synchronized (queue) {
                // poll returns null on an empty queue, which also clears current; clearing working
                // in the same locked step means a request added right after starts a new worker.
                request = queue.poll();
                current = request;
                cancelled = false;
                if (request == null) {
                    working = false;
                    break;
                }
            }
            download(request);
        }
        // Posted to the main thread and checked again under the lock: if a request arrived after
        // the drain, a new worker has set working to true and the service stays up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (queue) {
                    if (!working)
                        stopSelf(lastStartId);
                }
            }
        });
    }

    /**
     * Sends DOWNLOADING, any number of PROGRESS, then exactly one of DOWNLOADED, CANCELLED or
     * ERROR. Data is written to TO_PATH + ".part" and moved to TO_PATH only after a complete,
     * uncancelled read; every failure deletes the .part file.
     */
    private void download(Intent request) {
        String toPath = request.getStringExtra("com.evvotia.md.extra.TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        broadcast("DOWNLOADING", request);
        HttpURLConnection c = null;
        try {
            // An existing target is kept unless OVERWRITE is true; the exception becomes an ERROR
            // broadcast in the catch below.
            if (target.exists() && !request.getBooleanExtra("com.evvotia.md.extra.OVERWRITE", false))
                throw new IOException("File exists: " + toPath);
            c = open(request);
            // getContentLength returns -1 when there is no length header; clamping to 0 marks the
            // size as unknown, which turns off the percentage rule below and is sent as
            // TOTAL_BYTES 0.
            long total = Math.max(c.getContentLength(), 0);
            // If the folders cannot be made, the FileOutputStream below throws and the request
            // ends in ERROR.
            part.getParentFile().mkdirs();
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            try {
                byte[] buffer = new byte[16384];
                long sentAt = 0;
                long sentBytes = 0;
                int n;
                // Stops at end of stream (read returns -1) or once cancelled is raised, so a
                // cancel is noticed after at most one more read, which the 30-second read timeout
                // bounds.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // PROGRESS is throttled: it goes out when 500 ms have passed or 1% of a known
                    // total has arrived since the last one. Example: total 1,000,000 bytes, last
                    // sent at 0 bytes; once done reaches 10,000, 10,000 × 100 ≥ 1,000,000 sends
                    // it. sentAt starts at 0, so the first chunk always reports.
                    if (now - sentAt >= 500 || (total > 0 && (done - sentBytes) * 100 >= total)) {
                        progress(request, done, total);
                        sentAt = now;
                        sentBytes = done;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel ends the loop normally, so it is turned into an exception here to reuse the
            // cleanup and the CANCELLED report in the catch.
            if (cancelled)
                throw new IOException("Cancelled");
            // A last PROGRESS with the final count, sent even when the throttle skipped the last
            // chunks.
            progress(request, done, total);
            if (!part.renameTo(target))
                throw new IOException("Unable to rename " + part + " to " + target);
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            // The flag, not the exception, picks the outcome: a request cancelled while its
            // connection was failing still reports CANCELLED.
            if (cancelled) {
                broadcast("CANCELLED", request);
            } else {
                // A copy of the request carries ERROR_MESSAGE; an exception without a message
                // falls back to its toString, which names its class.
                Intent error = new Intent(request);
                error.putExtra("com.evvotia.md.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                broadcast("ERROR", error);
            }
        } finally {
            // Runs for every outcome once open() has returned a connection.
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * Connects and follows up to 5 redirects, also between http and https. A status other than
     * 2xx or an unacceptable content type is an error.
     */
    private HttpURLConnection open(Intent request) throws IOException {
        URL url = new URL(request.getStringExtra("com.evvotia.md.extra.FROM_URI"));
        String accept = request.getStringExtra("com.evvotia.md.extra.ACCEPT_HEADER");
        // redirects counts the hops followed; on the sixth 3xx the condition fails and the status
        // check below reports it as an HTTP error.
        for (int redirects = 0; ; redirects++) {
            // Checked before every hop, so a cancel during a redirect chain ends without another
            // connect.
            if (cancelled)
                throw new IOException("Cancelled");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // The loop handles redirects itself because HttpURLConnection does not follow one that
            // switches between http and https.
            c.setInstanceFollowRedirects(false);
            if (accept != null)
                c.setRequestProperty("Accept", accept);
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < 5) {
                c.disconnect();
                // Location is resolved against the current URL, so a relative value such as
                // "/file.mp3" keeps the host.
                url = new URL(url, location);
                continue;
            }
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + c.getResponseMessage() + ": " + url);
            String type = c.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.evvotia.md.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Text/HTML;
            // charset=UTF-8" becomes "text/html", so list entries must be lower-case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Not an audio file (" + type + "): " + url);
            return c;
        }
    }

    /**
     * PROGRESS carries all request extras plus PROGRESS_BYTES and TOTAL_BYTES (0 when the size is
     * unknown).
     */
    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent(request);
        intent.putExtra("com.evvotia.md.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.evvotia.md.extra.TOTAL_BYTES", total);
        broadcast("PROGRESS", intent);
    }

    /**
     * A fresh intent keeps the action fixed to the status name; only the extras travel, and a
     * request without extras yields a broadcast with none.
     */
    private void broadcast(String what, Intent request) {
        Intent intent = new Intent(PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        broadcaster.sendBroadcast(intent);
    }
}
