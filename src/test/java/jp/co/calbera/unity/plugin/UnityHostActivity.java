package jp.co.calbera.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Test-side host: plays Unity's activity and the part of Android that Robolectric leaves out. It
 * creates HandsInkRecognizerService once on the main thread, starts it, binds it (onBind the
 * first time, onRebind after that), hands the binder to the connection and unbinds it.
 */
public class UnityHostActivity extends Activity {
	HandsInkRecognizerService service;
	private IBinder binder;
	Intent boundIntent;
	private final Handler main = new Handler(Looper.getMainLooper());

	/** A new host as Unity's activity, with no plug-in yet and no message waiting. */
	static UnityHostActivity start() {
		UnityHostActivity host = Robolectric.buildActivity(UnityHostActivity.class).get();
		UnityPlayer.currentActivity = host;
		UnityPlayer.messages.clear();
		HandReconPlugin.s_Instance = null;
		return host;
	}

	/** The next message sent to the game; the main looper runs meanwhile. */
	static String awaitMessage() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			String message = UnityPlayer.messages.poll(10, TimeUnit.MILLISECONDS);
			if (message != null) return message;
		}
		throw new AssertionError("no message for the game");
	}

	/** Draws ink as the game's touches: strokes split by "/", each "x,y x,y ...". */
	static void draw(HandReconPlugin plugin, String ink) {
		for (String stroke : ink.split("/")) {
			String[] points = stroke.trim().split("\\s+");
			for (int i = 0; i < points.length; i++) {
				String[] xy = points[i].split(",");
				float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
				if (i == 0) plugin.touchStart(x, y);
				else plugin.touchMove(x, y);
			}
			plugin.touchEnd();
		}
	}

	private HandsInkRecognizerService create(Intent intent) {
		if (service == null) {
			// onCreate is called directly: the controller's create() would run the posted bind inside it.
			service = Robolectric.buildService(HandsInkRecognizerService.class, intent).get();
			service.onCreate();
		}
		return service;
	}

	@Override
	public ComponentName startService(final Intent intent) {
		main.post(() -> create(intent).onStartCommand(intent, 0, 1));
		return intent.getComponent();
	}

	@Override
	public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		main.post(() -> {
			if (binder == null) binder = create(intent).onBind(intent);
			else service.onRebind(intent);
			boundIntent = intent;
			connection.onServiceConnected(intent.getComponent(), binder);
		});
		return true;
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		service.onUnbind(boundIntent);
		boundIntent = null;
	}
}
