/*
 * Exercises the audio cache in two groups that share setup helpers. CacheService drives
 * AudioCacheService through started intents and direct calls against a local HTTP server:
 * downloads, errors, cancels, deletes, saving, loading and merging of index files, and the file
 * format. Screens runs once per screen class and checks that each screen merges its own index into
 * the shared one and records the playing item's state as the user plays, skips and pauses.
 * prepare() must run before every test, since the helper state, the broadcast receivers and the
 * storage state otherwise carry over between tests.
 */
package com.ixvelia.suaraheromobilelegend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio cache jobs: the service through its intents and binder, and the screens' cache sync. */
@RunWith(Enclosed.class)
public class AudioCacheTest {

	/**
	 * Prefix for every cache and downloader action and extra name used below.
	 */
	static final String P = "com.example.suaraheromobilelegend.";
	/**
	 * The index file all screens share; after any selection or sync the service's current map is
	 * the one registered under this name.
	 */
	static final String SHARED = "audio_cache.dat";

	/**
	 * Runs AsyncTasks in place, mounts shared storage and drops what earlier tests left in static
	 * fields: the map registry and the broadcast manager with their services' receivers.
	 */
	static void prepare() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host.reset();
		// Storage is mounted so downloads and deletes are accepted; the last CacheService test
		// removes it to see both refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** An index file of one entry "k". */
	static byte[] index(int version, String state) throws IOException {
		// The bytes are a version int, an entry count of 1, the key "k", an empty string, false,
		// the given state name and a zero int.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(version);
		out.writeInt(1);
		out.writeUTF("k");
		out.writeUTF("");
		out.writeBoolean(false);
		out.writeUTF(state);
		out.writeInt(0);
		return bytes.toByteArray();
	}

	static void writeIndex(String name, String key, CacheItem.State state) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setState(key, state);
		// Writes a one-entry index to the app's private file of that name, as a screen's own or
		// the shared index.
		AudioCacheSaver.save(RuntimeEnvironment.getApplication(), name, map);
	}

	/** The service through its started intents and binder. */
	@RunWith(RobolectricTestRunner.class)
	public static class CacheService {

		/**
		 * 40000 zero bytes; their length is also the maximum the progress notification must
		 * report.
		 */
		private static final byte[] TRACK = new byte[40000];
		private final Application app = RuntimeEnvironment.getApplication();
		/**
		 * Every matching broadcast in arrival order; broadcast() returns the first of an action.
		 */
		private final List<Intent> broadcasts = new ArrayList<>();
		private HttpServer server;
		private ServiceController<AudioCacheService> controller;
		// Host hands AudioCache intents to this instance.
		AudioCacheService cache;
		/**
		 * The notification is snapshotted at each progress broadcast because it is gone by the
		 * time a download ends.
		 */
		private Notification progress;

		@Before
		public void setUp() throws Exception {
			prepare();
			// Port 0 lets the system pick a free port, which url() reads back from the server.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/track.mp3", x -> answer(x, 200, "audio/mpeg", TRACK));
			server.createContext("/page.html", x -> answer(x, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
			// Three answers: valid audio, an HTML page with a content type that must be refused,
			// and a server error.
			server.createContext("/broken.mp3", x -> answer(x, 500, "text/plain", "no".getBytes()));
			server.start();
			// The service is only created here; work arrives by start intents or by calling its
			// methods.
			startService();
			IntentFilter filter = new IntentFilter();
			for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
				filter.addAction(P + "AudioCache.broadcast." + action);
			}
			filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
			// Local broadcasts with the default category only reach a filter that lists it too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
					if (intent.getAction().endsWith("PROGRESS")) {
						progress = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
					}
				}
			}, filter);
		}

		@After
		public void tearDown() {
			server.stop(0);
		}

		private void startService() {
			controller = Robolectric.buildService(AudioCacheService.class).create();
			cache = controller.get();
		}

		private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The declared length equals the body, so the client can see when the body ends.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}

		private String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		private void start(String action, String... extras) {
			Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
			for (int i = 0; i < extras.length; i += 2) {
				// Extras arrive as name, value pairs, each name gaining the extra prefix.
				intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
			}
			app.startService(intent);
		}

		private NotificationManager notifications() {
			return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		private Intent broadcast(String action) {
			for (Intent intent : broadcasts) {
				if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
					return intent;
				}
			}
			return null;
		}

		private void assertNoDownloadRunning() {
			// No download notification and no foreground state means the service ended every
			// download it began.
			assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
			assertTrue(shadowOf(cache).isForegroundStopped());
		}

		@Test
		public void downloadStoresTrackBroadcastsAndAutoplays() throws Exception {
			// Progress is reported at most twice a second of the clock.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			String uri = url("/track.mp3");
			PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
			// Autoplay with a PendingIntent asks the service to fire that intent once the file is
			// stored.
			app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
					.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
					.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
			Host.run(this);

			CacheItem item = cache.getItem(uri);
			assertTrue(item.cached);
			assertEquals(CacheItem.State.DOWNLOADED, item.state);
			assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
			assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
			// The autoplay intent is the first broadcast the application sends.
			assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
			// The reported maximum equals the body length, 40000, taken from the response.
			assertEquals(TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			assertNoDownloadRunning();

			// Already in the cache: nothing is fetched and the notification goes again.
			assertTrue(cache.download(uri));
			// No downloader start means the cached file was not fetched again.
			assertNull(shadowOf(app).peekNextStartedService());
			// A repeated request leaves the item READY rather than DOWNLOADED.
			assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
			assertNoDownloadRunning();
		}

		@Test
		public void downloadBeforeFirstSelectLandsInSharedIndex() throws Exception {
			String uri = url("/track.mp3");
			// The download is requested before any index is selected; it must still be recorded in
			// the shared index once that is chosen.
			cache.download(uri);
			cache.selectCache(SHARED);
			Host.run(this);
			assertTrue(cache.getItem(uri).cached);
			assertSame(AudioCacheService.getCacheMap(SHARED), cache.cacheMap);
			assertNoDownloadRunning();
		}

		@Test
		public void downloadFinishingAfterCacheSwitchMarksItsOwnIndex() throws Exception {
			cache.selectCache(SHARED);
			Host.run(this);
			String uri = url("/track.mp3");
			PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
			cache.download(uri, false, true, autoplay);
			// Switching indexes before the download finishes must not move the result into the new
			// index.
			cache.selectCache("other.dat");
			Host.run(this);
			assertFalse(cache.contains(uri));
			// The index on disk, not only memory, records the download in the index where it
			// began.
			try (InputStream in = app.openFileInput(SHARED)) {
				assertTrue(AudioCacheMap.read(in).isDownloaded(uri));
			}
			assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
			assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
			assertNoDownloadRunning();
		}

		@Test
		public void htmlAnswerAndServerErrorEndInError() throws Exception {
			String[] uris = {url("/page.html"), url("/broken.mp3")};
			for (String uri : uris) {
				// Both downloads are queued before any runs, so both end in error within one run.
				start("DOWNLOAD", "FROM_URI", uri);
			}
			Host.run(this);
			for (String uri : uris) {
				assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
				assertFalse(cache.getItem(uri).cached);
				assertFalse(new File(cache.getPath(uri)).exists());
			}
			// The downloader's message and the URI reach the cache's listeners
			Intent error = broadcast("ERROR");
			// The first ERROR broadcast belongs to the HTML page, which fails on its content type.
			assertEquals("Unacceptable content type text/html", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertEquals(uris[0], error.getStringExtra(P + "extra.FILE"));
			assertNoDownloadRunning();
		}

		@Test
		public void cancelStopsRunningAndQueuedDownloads() throws Exception {
			String running = url("/slow.mp3");
			String queued = url("/track.mp3");
			FileDownloader downloader = Host.service(this, FileDownloader.class);
			// The slow answer declares 80000 bytes and stops after the first half, so the first
			// download is running while the second waits in the queue.
			server.createContext("/slow.mp3", x -> {
				x.sendResponseHeaders(200, 2 * TRACK.length);
				OutputStream out = x.getResponseBody();
				out.write(TRACK);
				out.flush();
				// Meanwhile the main thread takes the next start commands: the queued request and
				// the two cancels.
				cache.cancelDownload(running);
				cache.cancelDownload(queued);
				// The started intents, the queued request and both cancels, are fed straight to
				// the downloader here.
				for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
					downloader.onStartCommand(intent, 0, 0);
				}
				// The second half follows the cancel, so a finished body must not bring the file
				// back.
				out.write(TRACK);
				out.close();
			});
			cache.download(running);
			cache.download(queued);
			Host.run(this);
			for (String uri : new String[] {running, queued}) {
				assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
				assertFalse(new File(cache.getPath(uri)).exists());
			}
			assertNoDownloadRunning();
		}

		@Test
		public void deleteRemovesCachedTrack() throws Exception {
			String uri = "file:///android_asset/track.mp3";
			// A cached file is set up by hand: a file name, the cached flag and the bytes on disk.
			cache.cacheMap.setFileName(uri, "track.mp3");
			cache.setDownloaded(uri, true);
			File file = new File(cache.getPath(uri));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), TRACK);
			start("DELETE", "FROM_URI", uri);
			Host.run(this);
			assertFalse(file.exists());
			assertFalse(cache.getItem(uri).cached);
			// Deleting clears the cached flag and returns the item to READY.
			assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
			assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
		}

		@Test
		public void indexSurvivesRestartAndScreenFileIsMergedOnce() throws Exception {
			String uri = "file:///android_asset/a.mp3";
			cache.selectCache(SHARED);
			Host.run(this);
			// A paused item with progress 42 must come back from disk unchanged after a restart.
			cache.setState(uri, CacheItem.State.PAUSED);
			cache.setProgress(uri, 42);
			start("SAVE_CACHE");
			Host.run(this);
			assertEquals(SHARED, broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

			// A new process: no maps in memory.
			controller.destroy();
			Host.run(this);
			// Clearing the static map registry makes the next service read its index files again,
			// as a fresh process would.
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
			writeIndex("Audio476801_cache.dat", "file:///android_asset/b.mp3", CacheItem.State.STOPPED);
			startService();
			cache.selectCache(SHARED);
			// The screen's own index is merged into the shared one and then deleted.
			cache.mergeCache("Audio476801_cache.dat");
			Host.run(this);
			assertEquals(CacheItem.State.PAUSED, cache.getItem(uri).state);
			assertEquals(42, cache.getItem(uri).progress);
			assertEquals(CacheItem.State.STOPPED, cache.getItem("file:///android_asset/b.mp3").state);
			assertFalse(app.getFileStreamPath("Audio476801_cache.dat").exists());
			assertSame(AudioCacheService.getCacheMap(SHARED), cache.cacheMap);
			cache.mergeCache("Audio476801_cache.dat");
			// The second merge starts nothing because the screen's file is already gone.
			assertNull(shadowOf(app).peekNextStartedService());

			// LOAD_CACHE reads the current file again and keeps what memory adds.
			writeIndex(SHARED, "file:///android_asset/c.mp3", CacheItem.State.QUEUED);
			start("LOAD_CACHE");
			Host.run(this);
			// The entry written to disk appears, while the progress only in memory is kept.
			assertEquals(CacheItem.State.QUEUED, cache.getItem("file:///android_asset/c.mp3").state);
			assertEquals(42, cache.getItem(uri).progress);
		}

		@Test
		public void indexFormatAndFileNames() throws Exception {
			AudioCacheMap map = new AudioCacheMap(null);
			map.setFileName("u1", "one.mp3");
			map.setDownloaded("u1", true);
			map.setState("u1", CacheItem.State.DOWNLOADED);
			// An item that only has a progress still round-trips with it.
			map.setProgress("u2", 1234);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			map.write(bytes);
			AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray()));
			CacheItem one = read.getItem("u1");
			assertEquals("one.mp3", one.fileName);
			assertTrue(one.cached);
			assertEquals(CacheItem.State.DOWNLOADED, one.state);
			assertEquals(1234, read.getItem("u2").progress);

			// Version 1 with an unknown state name is read as NONE rather than failing.
			assertEquals(CacheItem.State.NONE, AudioCacheMap.read(new ByteArrayInputStream(index(1, "GONE"))).getItem("k").state);
			try {
				// Version 2 is refused with an IOException.
				AudioCacheMap.read(new ByteArrayInputStream(index(2, "READY")));
				fail();
			} catch (IOException expected) {
			}

			// A name taken by another entry or by a file gets a number.
			assertEquals("one_1.mp3", map.createFileName("http://host/b/one.mp3?x=1"));
			new File(map.getDirectory()).mkdirs();
			new File(map.getDirectory(), "two.mp3").createNewFile();
			// Here no entry holds "two.mp3", but a file of that name on disk does, so it becomes
			// two_1.mp3.
			assertEquals("two_1.mp3", map.createFileName("http://host/two.mp3"));
		}

		@Test
		public void unreadableIndexAndFailedDeleteAreReported() throws Exception {
			try (OutputStream out = app.openFileOutput(SHARED, Context.MODE_PRIVATE)) {
				// Version 9 cannot be read, so selecting this index must broadcast an error.
				out.write(index(9, "READY"));
			}
			cache.selectCache(SHARED);
			Host.run(this);
			assertNotNull(broadcast("ERROR"));
			// Cleared so the next ERROR lookup finds the delete's broadcast, not the index one.
			broadcasts.clear();

			// A directory with content cannot be deleted as a file.
			String uri = "file:///android_asset/d.mp3";
			cache.cacheMap.setFileName(uri, "d.mp3");
			cache.setDownloaded(uri, true);
			File dir = new File(cache.getPath(uri));
			new File(dir, "x").mkdirs();
			// The request is accepted even though the deletion itself fails later.
			assertTrue(cache.deleteCache(uri));
			Host.run(this);
			// The failed delete leaves the item cached and reports the URI in FILE.
			assertTrue(cache.getItem(uri).cached);
			assertEquals(uri, broadcast("ERROR").getStringExtra(P + "extra.FILE"));

			// With storage removed both delete and download are refused at once and nothing
			// starts.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			assertFalse(cache.deleteCache(uri));
			assertFalse(cache.download(url("/track.mp3")));
			assertNoDownloadRunning();
		}
	}

	/** Each screen binds the cache service next to the player and runs its sync on connect. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Screens {

		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			// Each entry is a display name and a screen class; the name only labels the run.
			return Host.screens();
		}

		private final Class<? extends Activity> screen;
		private ActivityController<? extends Activity> controller;

		public Screens(String name, Class<? extends Activity> screen) {
			this.screen = screen;
		}

		@Before
		public void setUp() {
			prepare();
			// A 60000 ms duration for every source, so a track is still playing when the screen is
			// left.
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		}

		@Test
		public void syncOnConnectRecordsPlayingItem() throws Exception {
			// Each screen's own index is its simple class name plus "_cache.dat".
			String own = screen.getSimpleName() + "_cache.dat";
			writeIndex(own, "file:///android_asset/old.mp3", CacheItem.State.PAUSED);
			controller = Robolectric.buildActivity(screen).setup();
			Activity activity = controller.get();
			Host.run(activity);
			AudioCacheService cache = Host.service(activity, AudioCacheService.class);
			assertSame(AudioCacheService.getCacheMap(SHARED), cache.cacheMap);
			assertEquals(CacheItem.State.PAUSED, cache.getItem("file:///android_asset/old.mp3").state);
			// Connecting merged the screen's index into the shared one and deleted it.
			assertFalse(activity.getFileStreamPath(own).exists());

			activity.findViewById(R.id.play).performClick();
			Host.run(activity);
			AudioService player = Host.service(activity, AudioService.class);
			String first = player.getCurrentItem().uri;
			// Starting playback marks the current item PLAYING.
			assertEquals(CacheItem.State.PLAYING, reconnect(activity).getItem(first).state);

			activity.findViewById(R.id.next).performClick();
			Host.run(activity);
			String second = player.getCurrentItem().uri;
			cache = reconnect(activity);
			// Skipping ahead marks the previous item STOPPED and the new one PLAYING.
			assertEquals(CacheItem.State.STOPPED, cache.getItem(first).state);
			assertEquals(CacheItem.State.PLAYING, cache.getItem(second).state);

			activity.findViewById(R.id.pause).performClick();
			Host.run(activity);
			// Pausing is recorded as PAUSED for the current item.
			assertEquals(CacheItem.State.PAUSED, reconnect(activity).getItem(second).state);
		}

		/** Leaves the screen and comes back; the started player keeps running meanwhile. */
		private AudioCacheService reconnect(Activity activity) throws Exception {
			ServiceConnection keep = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			Application app = RuntimeEnvironment.getApplication();
			// The extra binding keeps the player alive while the screen is stopped and its own
			// bindings are gone.
			app.bindService(new Intent(app, AudioService.class), keep, Context.BIND_AUTO_CREATE);
			controller.pause().stop();
			Host.run(activity);
			// Coming back binds the cache service again, and the sync on connect records the
			// player's state.
			controller.restart().start().resume();
			Host.run(activity);
			// The extra binding is dropped only after the screen has reconnected.
			app.unbindService(keep);
			return Host.service(activity, AudioCacheService.class);
		}
	}
}
