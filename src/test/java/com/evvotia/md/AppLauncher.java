package com.evvotia.md;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Does what Android does to start the app: resolves the manifest's launcher and starts it. */
final class AppLauncher {

    private AppLauncher() {
    }

    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        return start(launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
    }

    /** Starts the activity an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
                list.performItemClick(null, i, i);
                return start(Shadows.shadowOf(home).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("No home entry " + title);
    }

    /**
     * The system's part for services, which Robolectric leaves to the host: the services the app binds answer
     * with their binders, and what the app starts runs (IntentServices on the calling thread).
     */
    static final class Host {
        private final Application app = RuntimeEnvironment.getApplication();
        private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

        Host() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            answer(AudioCacheService.class, null, "com.evvotia.md.AudioCache.action.START");
            answer(AudioService.class, "com.evvotia.md.audio.action.START", "com.evvotia.md.audio.action.PLAY");
        }

        private void answer(Class<? extends Service> type, String... actions) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        controller.get().onBind(intent));
            }
        }

        /** Runs what the app started, until it starts nothing more. */
        @SuppressWarnings("unchecked")
        void runStartedServices() throws ClassNotFoundException {
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else if (intent.getAction() != null) { // Robolectric lists the app's binds too; only they have no action
                    if (!running.containsKey(type)) {
                        running.put(type, Robolectric.buildService(type).create());
                    }
                    running.get(type).withIntent(intent).startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
