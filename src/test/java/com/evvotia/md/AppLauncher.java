/*
 * Test helpers that drive the app under Robolectric as the platform and the user would. They
 * launch from the manifest's launcher entry, tap home entries and dialogs, answer the settings and
 * storage permission pages, and serve HTTP pages from a local server. Screens started here go
 * through setup, so they are resumed and visible when returned. Most helpers idle the main looper
 * afterwards so posted work has run before a test asserts. Host keeps one controller per service,
 * so a service created for a bind is the same instance that later receives start commands.
 */
package com.evvotia.md;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Does what Android does to start the app (resolves the manifest's launcher and starts it), and what it and the user do on a screen. */
final class AppLauncher {

    private AppLauncher() {
    }

    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the launcher entry as the home screen does and starts the first match; with no
        // match, found.get(0) throws.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        return start(launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
    }

    /** Starts the activity an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // The intent must name a component; a class name that cannot be loaded ends as an
            // IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create and resume and makes the window visible, so
            // the returned screen is ready to use.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the home entry with the given title and starts the screen it opens. */
    static Activity open(Activity home, String title) {
        ListView list = (ListView) home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // The click reaches the list's item listener by position; no row view is needed,
                // so the view is null.
                list.performItemClick(null, i, i);
                // Robolectric only records the home screen's startActivity, so the recorded intent
                // is started here by hand.
                return start(Shadows.shadowOf(home).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("No home entry " + title);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The toolbar's menu, prepared again as opening the overflow does. */
    static Menu optionsMenu(Activity screen) {
        // Invalidating and then idling makes the toolbar prepare the menu again, so checked states
        // match the latest modes.
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Answers OK on the latest dialog. */
    static void confirm() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Sets what the system page for writing settings lets the app do. */
    static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is stored for this process's uid and the app's package, which is the pair the
        // app's own check asks about.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user allows writing settings on the system page the screen opened, and comes back. */
    static void allowWriteSettingsOnItsPage(Activity screen) {
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        // Takes the next recorded start-for-result; the check fails unless it opened the
        // write-settings page.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        allowWriteSettings(true);
        // The mode changes before the result arrives, so the screen finds the permission allowed
        // when it checks again.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
    }

    /** The system's answer to the storage request the screen made: granted. Returns the request's code. */
    static int grantStorage(Activity screen) {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // requestPermissions goes through a start-for-result of the platform's request intent, so
        // the requested names come in its extra; only the first is checked.
        assertEquals(storage[0], request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Granting before the result is delivered means a later permission check also succeeds,
        // not only the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        return request.requestCode;
    }

    /** A server on this machine that answers path with the page of the moment; a test stops it. */
    static HttpServer serve(String path, Supplier<String> page) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // page is asked on every request, so a test can change what is served between fetches.
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            // A length of body.length sends a fixed-length response; closing the body stream in
            // the try ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A playlist manager's resources with the track arrays' stubs host pointed at a test's own server. */
    static Resources withStubsAt(final Resources res, final String base) {
        // Shares the assets, metrics and configuration of res, so every other lookup behaves as
        // before.
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] rows = res.getStringArray(id);
                for (int i = 0; i < rows.length; i++) {
                    // Rows without the stubs host are left unchanged; each call rewrites the array
                    // that res returned.
                    rows[i] = rows[i].replace("http://localhost:8642", base);
                }
                return rows;
            }
        };
    }

    /**
     * The system's part for services, which Robolectric leaves to the host: the services the app binds answer
     * with their binders, and what the app starts runs (IntentServices on the calling thread).
     */
    static final class Host {
        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * One controller per service class, shared by binds and starts so that both reach the same
         * instance.
         */
        private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

        Host() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            answer(AudioCacheService.class, null, "com.evvotia.md.AudioCache.action.START");
            answer(AudioService.class, "com.evvotia.md.audio.action.START", "com.evvotia.md.audio.action.PLAY");
        }

        private void answer(Class<? extends Service> type, String... actions) {
            // Created once; every action below answers with a binder from this one instance.
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, type);
                // Binds match on the whole intent, action included, so each action the app may
                // bind with is registered separately.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        controller.get().onBind(intent));
            }
        }

        /** Runs what the app started, until it starts nothing more. */
        @SuppressWarnings("unchecked")
        void runStartedServices() throws ClassNotFoundException {
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // IntentServices are built fresh and handle the intent at once on this thread, in
                // place of their worker.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else if (intent.getAction() != null) { // Robolectric lists the app's binds too; only they have no action
                    // A service that no bind has created yet is created on its first start and
                    // kept for later starts.
                    if (!running.containsKey(type)) {
                        running.put(type, Robolectric.buildService(type).create());
                    }
                    running.get(type).withIntent(intent).startCommand(0, 1);
                }
                // Idling after each intent lets the work the service posted run; that work may
                // start more services, which the loop then picks up.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
