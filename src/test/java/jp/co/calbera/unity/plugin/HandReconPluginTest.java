/*
 * Drives HandReconPlugin the way the game does, through touch calls and recognizeStart, and checks
 * the lines that reach the game through UnityPlayer.messages. Each test gets a fresh host from
 * setUp, which clears the plug-in singleton and the message queue, so no test sees another's
 * state. Tests that need a ready recognizer call resume() first, because it waits for the
 * initialized message. recognize() then draws ink, asks for candidates and parses the JSON the
 * game receives.
 */
package jp.co.calbera.unity.plugin;

import static jp.co.calbera.unity.plugin.UnityHostActivity.awaitMessage;
import static jp.co.calbera.unity.plugin.UnityHostActivity.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's calls through HandReconPlugin, with UnityHostActivity as Android. */
@RunWith(RobolectricTestRunner.class)
public class HandReconPluginTest {
	/**
	 * Ink in draw's format: points "x,y" split by spaces, strokes split by "/"; ONE and L are one
	 * stroke each, CROSS and T two.
	 */
	static final String ONE = "312,205 318,260 322,330 325,410";
	static final String L = "40,210 43,300 41,395 120,398 170,392";
	static final String CROSS = "100,100 180,98 260,103/215,60 213,140 218,230";
	static final String T = "20,30 100,34 180,28/98,35 102,120 97,200";
	static final String INITIALIZED = "HandReconManager.onInitialized(true)";
	/**
	 * A prefix only: recognize() strips it and the closing ")" to leave the JSON.
	 */
	static final String RECOGNIZED = "HandReconManager.onRecognize(";

	UnityHostActivity host;
	HandReconPlugin plugin;

	@Before
	public void setUp() {
		host = UnityHostActivity.start();
		plugin = (HandReconPlugin) HandReconPlugin.instance();
	}

	void resume() throws Exception {
		plugin.onResume();
		// awaitMessage idles the main looper, so the posted start and bind can run before the
		// answer arrives.
		assertEquals(INITIALIZED, awaitMessage());
	}

	JSONObject recognize(String ink) throws Exception {
		draw(plugin, ink);
		plugin.recognizeStart(true);
		String message = awaitMessage();
		assertTrue(message, message.startsWith(RECOGNIZED));
		// For "HandReconManager.onRecognize({\"STRING\":\"L\"})", the substring starts after the
		// "(" and ends before the last ")", leaving {"STRING":"L"}.
		return new JSONObject(message.substring(RECOGNIZED.length(), message.length() - 1));
	}

	@Test
	public void startUpCopiesDictionaryAndRepeatAnswersAtOnce() throws Exception {
		resume();
		File dic = new File(Environment.getExternalStorageDirectory(), "jp.co.fenteto.mojigakien/DIC");
		assertTrue(new File(dic, "dictionary.txt").isFile());
		// The queue is polled here without idling the looper and without a timeout, so a second
		// onResume must answer at once, with nothing posted.
		plugin.onResume();
		assertEquals(INITIALIZED, UnityPlayer.messages.poll());
	}

	@Test
	public void failedCopySendsFalseAndStartsNothing() throws Exception {
		File dic = new File(Environment.getExternalStorageDirectory(), "jp.co.fenteto.mojigakien/DIC");
		dic.getParentFile().mkdirs();
		// A plain file where the DIC directory belongs makes the dictionary copy fail.
		assertTrue(dic.createNewFile());
		plugin.onResume();
		assertEquals("HandReconManager.onInitialized(false)", awaitMessage());
		draw(plugin, ONE);
		plugin.recognizeStart(true);
		assertEquals("HandReconManager.onRecognizeError(NoInitialized)", awaitMessage());
		// host.service is set only when the host creates the service, so null means no service was
		// ever started.
		assertNull(host.service);
	}

	@Test
	public void inkComesBackWithCandidatesClosestFirst() throws Exception {
		resume();
		JSONObject result = recognize(ONE);
		assertEquals("1", result.getString("STRING"));
		JSONObject candidate = result.getJSONArray("CANDIDATES").getJSONObject(0);
		// Characters come back as numbers, so the char '1' is compared as its int value.
		assertEquals('1', candidate.getJSONArray("chars").getInt(0));
		JSONArray scores = candidate.getJSONArray("scores");
		assertTrue(scores.length() > 1);
		// Scores must not decrease, because a lower score is closer.
		for (int i = 1; i < scores.length(); i++) assertTrue(scores.getDouble(i - 1) <= scores.getDouble(i));
	}

	@Test
	public void withoutCandidatesSendsStringOnly() throws Exception {
		resume();
		draw(plugin, L);
		plugin.recognizeStart(false);
		assertEquals(RECOGNIZED + "{\"STRING\":\"L\"})", awaitMessage());
		// A request without candidates sends exactly one message; nothing else may follow within a
		// second.
		assertNull(UnityPlayer.messages.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void inkDrawnWhileRecognitionRunsWaitsAndIsKept() throws Exception {
		resume();
		draw(plugin, ONE);
		// The test thread holds the service's monitor, so the recognition thread blocks on entry
		// to recognize while the ink is cleared and L is drawn.
		synchronized (host.service) {
			plugin.recognizeStart(true);
			awaitBlockedIn("recognize");
			plugin.clear();
			draw(plugin, L);
		}
		// Both reads give L, so ink drawn during a running recognition is what gets read, and it
		// stays for the next request.
		assertTrue(awaitMessage().startsWith(RECOGNIZED + "{\"STRING\":\"L\""));
		plugin.recognizeStart(true);
		assertTrue(awaitMessage().startsWith(RECOGNIZED + "{\"STRING\":\"L\""));
	}

	/** Waits until a thread is held at the monitor of HandsInkRecognizerService.method. */
	static void awaitBlockedIn(String method) throws InterruptedException {
		// Polls every 10 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = e.getValue();
				// BLOCKED with the method on top of the stack means the thread waits for that
				// method's monitor.
				if (e.getKey().getState() == Thread.State.BLOCKED && stack.length > 0
						&& stack[0].getClassName().equals(HandsInkRecognizerService.class.getName())
						&& stack[0].getMethodName().equals(method)) return;
			}
		}
		throw new AssertionError("no thread waits in " + method);
	}

	@Test
	public void errorsBeforeInitializationAndWithoutInk() throws Exception {
		draw(plugin, ONE);
		plugin.recognizeStart(true);
		assertEquals("HandReconManager.onRecognizeError(NoInitialized)", awaitMessage());
		resume();
		plugin.recognizeStart(true);
		// With no ink ever drawn the error is NoPath, unlike the empty result that
		// clearDropsTheInk expects after a clear.
		assertEquals("HandReconManager.onRecognizeError(NoPath)", awaitMessage());
	}

	@Test
	public void categoryFilterDecidesBetweenSharedShapes() throws Exception {
		resume();
		// The two filters differ only in the fourth and seventh flags, which decides whether the
		// cross reads as 十 or +.
		plugin.setCategoryFilter(true, true, true, true, false, true, false, false, false);
		assertEquals("十", recognize(CROSS).getString("STRING"));
		plugin.setCategoryFilter(true, true, true, false, false, true, true, false, false);
		// No clear comes between the two reads, so the service reads the same cross again.
		assertEquals("+", host.service.recognize());
	}

	@Test
	public void boxesReadOneCharacterEachInBoxOrder() throws Exception {
		resume();
		plugin.clearBoundingBox();
		// Boxes are added out of left-to-right order. L's center (105, 304) lies in the first box,
		// and ONE's center (318.5, 307.5) in the third. The second box stays empty, so the result
		// "L1" follows box order and skips the empty box.
		plugin.addBoundingBox(0, 200, 200, 420);
		plugin.addBoundingBox(600, 200, 800, 420);
		plugin.addBoundingBox(200, 200, 400, 420);
		plugin.applyBoundingBox();
		assertEquals("L1", recognize(ONE + "/" + L).getString("STRING"));
	}

	@Test
	public void clearDropsTheInk() throws Exception {
		resume();
		draw(plugin, ONE);
		plugin.clear();
		plugin.recognizeStart(true);
		assertEquals(RECOGNIZED + "{\"STRING\":\"\",\"CANDIDATES\":[]})", awaitMessage());
	}

	@Test
	public void suspendIgnoresInkUntilResumeBindsAgain() throws Exception {
		resume();
		HandsInkRecognizerService service = host.service;
		plugin.onSuspend();
		// A null boundIntent shows that onSuspend unbound the service.
		assertNull(host.boundIntent);
		draw(plugin, L);
		plugin.recognizeStart(true);
		assertEquals("HandReconManager.onRecognizeError(NoInitialized)", awaitMessage());
		resume();
		// The host creates the service only once, so resume rebinds the same instance.
		assertSame(service, host.service);
		assertEquals("1", recognize(ONE).getString("STRING"));
	}

	@Test
	public void destroyClosesRecognizerAndStopsService() throws Exception {
		resume();
		draw(plugin, ONE);
		plugin.onDestroy();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		// After onDestroy the recognizer reads nothing, not even strokes added straight to the
		// service.
		assertEquals("", host.service.recognize());
		host.service.addStroke();
		host.service.addPoint(300, 200);
		host.service.addPoint(305, 400);
		host.service.closeStroke();
		assertEquals("", host.service.recognize());
	}

	@Test
	public void serviceCallsForInProcessClients() throws Exception {
		resume();
		HandsInkRecognizerService service = host.service;
		draw(plugin, T);
		service.setOneLineRecognition(true);
		// The top bar's center y is 31, inside the first box; the stem's is 117.5, inside the
		// second.
		service.addBoundingBox(0, 0, 200, 32);
		service.addBoundingBox(0, 32, 200, 220);
		// Read as a single character, the boxes are ignored and both strokes give T, while
		// recognize gives one character per box.
		assertEquals("T", service.recognizeAsSingleCharacter());
		assertEquals(2, service.recognize().length());

		service.clear();
		service.clearBoundingBox();
		service.setCustomCharacterFilter("7");
		assertEquals("7", service.getCustomCharacterFilter());
		draw(plugin, ONE);
		assertEquals("7", service.recognize());
		// The filter is reset so it does not limit the grid check that follows.
		service.setCustomCharacterFilter("");

		service.clear();
		service.enableGrid(100, 20);
		// The L-shaped stroke lies up and to the right of the straight one, yet it comes first in
		// "L1".
		draw(plugin, "50,130 52,170 53,210/320,30 322,110 380,112");
		assertEquals("L1", service.recognize());
	}
}
