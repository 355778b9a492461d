/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type from the extras; open picks the source stream; copy writes it into the public
 * folder for that type. The file is then registered in the MediaStore and made the default sound.
 * Every outcome goes through finish, which sends the local broadcast and posts the toast to the
 * main thread.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (asset, local file or remote file) into the public Ringtones, Notifications or
 * Alarms folder, adds it to the MediaStore and makes it the default sound of that type. The result
 * is a toast and a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read here and the actions of the result broadcasts, for example
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.evvotia.md.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no request, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE. Any value other than notification or alarm is
        // also treated as a ringtone when choosing the name and the folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // Live streams are refused before any folder or file is touched.
        if (item.trackType.isLiveStream()) {
            finish("ERROR", getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored. If the folder cannot be made, creating the output file fails
            // and the IOException path reports the error.
            dir.mkdirs();
            // The file is named after the last path segment of the item URI, so an existing file
            // of that name in the folder is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // open is evaluated first, so a failing source, such as a missing asset or a non-2xx
            // reply, throws before the output file is created.
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            // Removes any row already registered for this path, so setting the same track again
            // does not leave duplicate entries.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // Only the flag for the chosen type is true and IS_MUSIC is cleared, so the file is
            // listed as a sound of that kind rather than as a song.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = resolver.insert(table, values);
            // A null URI means the row was not inserted. Turning it into an IOException sends it
            // through the same error report.
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            // Writing the system default can throw SecurityException when the app may not change
            // system settings, and that exception is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("RINGTONE_SET", getString(R.string.ringtone_set, typeName));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            finish("ERROR", getString(R.string.unable_to_set_ringtone, typeName));
        }
    }

    /** The same sources as playback: an asset under the folder, an http(s) URL, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isLocalAsset()) {
            // A null or empty folder means the asset is at the root of assets. For example, folder
            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? uri : folder + "/" + uri);
        }
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Integer division keeps the hundreds digit, so 200 to 299 pass, while 404 gives 4 and
            // throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        // A file: URI is reduced to its path, and any other string is used as a plain file path.
        return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
    }

    /**
     * Streams the source into the file in 8 KB blocks and closes both streams even when a step
     * fails, the output before the input.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop; a return of 0 would also
                // end it.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Broadcasts PREFIX + result with the default category and adds the message extra only for
     * ERROR. The toast is posted to the main looper because this runs on the worker thread, which
     * has no looper of its own.
     */
    private void finish(String result, final String message) {
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if ("ERROR".equals(result)) {
            broadcast.putExtra("com.evvotia.md.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
