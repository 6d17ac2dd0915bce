/*
 * Keeps one ServiceController per service class, keyed by class name and built on first use, and
 * feeds them the intents Robolectric recorded from startService. The constructor must run before
 * the code under test binds, since it registers AudioCacheService's binder for bindService. run()
 * alternates delivering every queued intent with idling all loopers, pausing worker loopers while
 * a batch is delivered so each worker finds the whole batch queued, and repeats until a pass
 * starts nothing new.
 */
package com.soltazo.babysleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which only records what the app
 * starts and binds: one instance of each service class, created on first use, gets every intent
 * started for it; AudioCacheService's binder answers bindService.
 */
final class Host {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name because a delivered intent names its service through
	 * getComponent().getClassName().
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared by every service and pre-incremented, so start ids run 1, 2, 3 across the whole host.
	 */
	private int startId;

	Host() {
		// A new process: Robolectric keeps the static LocalBroadcastManager, and its receivers,
		// from one test to the next.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// With the static field null, the next getInstance builds a new manager, so no
			// receiver from an earlier test gets this test's broadcasts.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Background deletes run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService cache = service(AudioCacheService.class);
		// Binding hands back this binder of the instance service() returns, so tests and the app
		// share the one cache service.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioCacheService.class), cache.onBind(null));
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(controller(type.getName()).get());
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				// create() runs onCreate once; later intents reach this same controller through
				// startCommand.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/**
	 * Hands each started intent to its service, all of those queued before any worker thread goes
	 * on, then lets the workers and the main thread run; again until nothing more is started.
	 */
	void run() {
		idle();
		for (Intent intent = next(); intent != null; intent = next()) {
			List<Looper> paused = new ArrayList<>();
			for (; intent != null; intent = next()) {
				// The controller is fetched before pausing, so a looper a new service starts in
				// its onCreate is paused along with the others.
				ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					if (looper != Looper.getMainLooper() && !paused.contains(looper)) {
						shadowOf(looper).pause();
						paused.add(looper);
					}
				}
				// withIntent sets the intent onStartCommand receives; with the workers paused, an
				// IntentService only queues it.
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			for (Looper looper : paused) {
				shadowOf(looper).unPause();
			}
			// Work done now may start more services, which the outer loop then picks up.
			idle();
		}
	}

	/**
	 * The next intent the app started. Robolectric lists the app's bindService among them: that
	 * starts nothing.
	 */
	private Intent next() {
		Intent bind = new Intent(application, AudioCacheService.class);
		Intent intent = shadowOf(application).getNextStartedService();
		// filterEquals ignores extras, so any intent to AudioCacheService with no action, data or
		// categories and no extras is taken for a bind and skipped.
		while (intent != null && intent.filterEquals(bind) && intent.getExtras() == null) {
			intent = shadowOf(application).getNextStartedService();
		}
		return intent;
	}

	/** Runs the worker threads' and the main thread's work until none of them has more. */
	private static void idle() {
		boolean busy = true;
		while (busy) {
			busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers of finished threads are skipped, since their threads can no longer run
				// anything.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Another pass is needed while any live looper still has queued work, because each
				// thread's work can post to the others.
				busy |= looper.getThread().isAlive() && !shadowOf(looper).isIdle();
			}
		}
	}
}
