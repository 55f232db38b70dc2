package com.mivorio.dev245803.app667300;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android host under Robolectric: external storage is mounted, every media
 * source plays for a minute, background tasks run when started, the bound services are created
 * once and bound for real with the intents the app binds them with, and every intent the app starts goes to the real service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service(AudioCacheService.class);
        service(AudioService.class);
        run();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            IBinder binder = service.onBind(new Intent(app, type));
            for (String action : bindActions(service)) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                        new ComponentName(app, type), binder);
            }
        }
        return (T) service;
    }

    /** The actions of the intents the app binds a service with. */
    private static List<String> bindActions(Service service) {
        String prefix = "com.mivorio.dev245803.app667300.";
        if (service instanceof AudioService) {
            AudioService audio = (AudioService) service;
            return Arrays.asList(prefix + "audio.action.START", audio.getPlayAction(), audio.getPauseAction(),
                    audio.getStopAction(), audio.getSkipAction(), audio.getRewindAction());
        }
        List<String> actions = new ArrayList<>();
        if (service instanceof AudioCacheService) {
            for (String action : new String[] {"START", "SAVE_CACHE", "LOAD_CACHE", "DOWNLOAD", "DELETE"}) {
                actions.add(prefix + "AudioCache.action." + action);
            }
        }
        return actions;
    }

    /** Delivers the started intents and the main looper's work until both are done. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
