package com.telderen.lagunellakharismaoffline2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Plays Android's part for the app under Robolectric: binds the two bound services to one real
 * instance each, and runs every service the app starts (the IntentServices' work on this thread),
 * as the system would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    /** Robolectric lists these binds among the started services too; Android does not start them. */
    private final Intent[] bindOnly = {
            new Intent("com.telderen.lagunellakharismaoffline2019.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};

    /**
     * For a test's @Before, ahead of its own set-up: the screens and services of earlier tests
     * keep their receivers in LocalBroadcastManager's singleton, so a new one is made, and the
     * device plays every track the test does not describe, for a second.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    AppHost() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(bindOnly[0], audioService);
        bind(new Intent("com.telderen.lagunellakharismaoffline2019.audio.action.PLAY", null, app, AudioService.class), audioService);
        bind(bindOnly[1], cacheService);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services until none is left; returns how many ran. */
    int runServices() throws Exception {
        int count = 0;
        for (Intent intent; (intent = next()) != null; count++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
                continue;
            } else if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, count);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, count);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, count);
                }
            }
        }
        idle();
        return count;
    }

    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedService();
    }
}
