package com.mivorio.dev686881.app843150;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what the system does with services: runs each started intent on its service,
 * one instance per class created on first use, destroys a service that stopped itself after its
 * last start, and lets the screens' bindService reach the same instances. The device it stands for
 * has its shared storage mounted.
 */
final class ServiceHost {
    private static final String P = "com.mivorio.dev686881.app843150.";
    private final Application app;
    private final Map<String, ServiceController<?>> running = new LinkedHashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private int startId;
    /** Intents the screens only bind with; Robolectric lists them among the started ones. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    ServiceHost(Application app) {
        this.app = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) controller(type.getName(), new Intent(app, type)).get();
    }

    /** Lets the screens bind AudioService and AudioCacheService. */
    void bindScreenServices() {
        for (String action : new String[]{"START", "PLAY"}) {
            Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), get(AudioService.class).onBind(intent));
            if (action.equals("START")) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
        }
        Intent cache = new Intent(app, AudioCacheService.class);
        bindOnly.add(new Intent.FilterComparison(cache));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(cache));
    }

    /** Hands each intent started so far to its service. */
    void runStartedServices() {
        for (Iterator<Map.Entry<String, ServiceController<?>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> entry = it.next();
            ShadowService shadow = shadowOf((Service) entry.getValue().get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        controller(name, intent).withIntent(intent).startCommand(0, ++startId);
        lastIds.put(name, startId);
    }

    /** Runs the started services and the main looper until done, while background threads work. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + what);
    }

    /** Ends a running service, as the system does when its process goes. */
    void destroy(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    void destroyAll() {
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<?> controller(String name, Intent intent) {
        ServiceController<?> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
