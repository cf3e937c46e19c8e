/*
 * Stands in for Android's delivery of started services under Robolectric. run takes each queued
 * start intent, finds the instance that should receive it through service, calls onStartCommand
 * with a rising start id and drains an IntentService's worker looper, repeating until the queue is
 * empty. service prefers the instance a screen holds in a field and otherwise uses a
 * per-application cache that follows AudioService's static instance. The cache and the start-id
 * counter are static, so reset clears the app's own statics before each test, and the cache
 * empties itself when Robolectric supplies a new application.
 */
package com.ixvelia.suaraheromobilelegend;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for started services under Robolectric (bound ones are real through
 * robolectric.bindRealServices): hands each started intent to the running instance of its service,
 * the one a screen has bound where there is one, and lets IntentService workers finish.
 */
final class Host {

	/**
	 * One instance per service class, valid only for the application recorded in the next field.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static Object application;
	/**
	 * Never reset, so start ids keep rising across tests.
	 */
	private static int startId;

	private Host() {
	}

	/** Delivers every started intent, including those the services start in turn. */
	static void run(Object screen) throws Exception {
		// The cap of 20 rounds stops services that keep starting each other from looping forever;
		// anything still queued after that is not delivered.
		for (int round = 0; round < 20; round++) {
			// Draining the main looper first lets posted work make its startService calls before
			// the queue is polled.
			idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return;
			}
			Service service = service(screen, Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// Robolectric lists bind intents among the started ones; the screens bind
			// AudioCacheService with an intent that has no action, which nothing starts.
			if (intent.getAction() == null && service instanceof AudioCacheService) {
				continue;
			}
			// The pre-increment makes the first delivered id 1.
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				// The worker Looper is read from the IntentService's private field; idling it lets
				// the worker handle what onStartCommand queued before the next round.
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			}
		}
		// Delivers main-looper work that the last worker posted, such as local broadcasts.
		idle();
	}

	/** The four screens, named, as parameters of a test run on each. */
	static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio476795", Audio476795.class}, {"Audio476801", Audio476801.class},
				{"Audio476820", Audio476820.class}, {"Audio476900", Audio476900.class}});
	}

	/** Clears what the app keeps in statics, so that a test sees nothing of an earlier one. */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's bound instance of the class, else one kept here. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Object screen, Class<T> type) throws Exception {
		if (screen != null) {
			for (Field field : screen.getClass().getDeclaredFields()) {
				// Matches the declared type exactly, so a field declared as a supertype is not
				// found.
				if (field.getType() == type) {
					field.setAccessible(true);
					Object bound = field.get(screen);
					if (bound != null) {
						return (T) bound;
					}
				}
			}
		}
		// Each test gets a fresh application, so instances built for an earlier one are dropped
		// here.
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
		}
		Service service = services.get(type);
		// For AudioService the cached object must be the current static instance: after reset sets
		// that to null, the cached one no longer matches and is replaced.
		if (service == null || (type == AudioService.class && service != ReflectionHelpers.getStaticField(AudioService.class, "instance"))) {
			Object running = type == AudioService.class ? ReflectionHelpers.getStaticField(AudioService.class, "instance") : null;
			// create() runs onCreate, so a newly built instance is ready for onStartCommand.
			service = running != null ? (Service) running : Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}
}
