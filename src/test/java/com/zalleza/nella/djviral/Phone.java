package com.zalleza.nella.djviral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the part of Android that Robolectric leaves out, for the tests and the screen runs: creates
 * each started service once and hands it each intent started for it, registers the binder of each
 * service the app binds, and runs the loopers (AsyncTasks at once) until nothing is left to run.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one instance per Phone.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * Each delivered intent gets the next start id, starting at 1.
     */
    private int startId;

    /** Each Phone is a new process: the local broadcasts of an earlier one are gone. */
    Phone() {
        // Clearing the singleton makes the next getInstance build a manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    <S extends Service> S bindable(Class<S> serviceClass) {
        S service = service(serviceClass);
        bound.add(serviceClass.getName());
        // bindService calls from the app are answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    void run() {
        while (true) {
            // The main looper goes first, since the work it runs may start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric records the intent of bindService as started too; the app binds with
                // no action.
                if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                    continue;
                }
                try {
                    // Every started intent needs a component, set with setClass or the Intent
                    // class constructor.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            // Other loopers may post back to the main looper, so the loop checks again before
            // returning.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Returns only when the main looper is idle and nothing is waiting to start. Work that
            // keeps rescheduling itself would keep this loop running.
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }
}
