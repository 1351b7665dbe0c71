package com.mivorio.dev794332.app945861;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * Plays the system's part for the app's services under Robolectric: the playback and cache
 * services are created once and handed to whoever binds them, and run() delivers every intent
 * the app started, as the system would. Tasks run their background work when they are started.
 */
final class ServiceHost {

    final Application context = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Robolectric lists a bind among the started intents; those are skipped. */
    private final Intent bindAudio;
    private final Intent bindCache;

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindAudio = new Intent(AudioService.ACTION + "START").setClass(context, AudioService.class);
        bindCache = new Intent(context, AudioCacheService.class);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(context, AudioService.class), audio.onBind(null));
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
    }

    /** Delivers the started intents until none is left. */
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue;
            } else if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                if (service instanceof IntentService) {
                    Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                }
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
