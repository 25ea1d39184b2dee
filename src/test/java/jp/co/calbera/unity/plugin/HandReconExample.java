package jp.co.calbera.unity.plugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game: mvn -B test -Dtest=HandReconExample -Dink=FILE. A line "box LEFT TOP RIGHT BOTTOM"
 * is a bounding box, every other non-blank line one stroke of "x,y" points. The messages to the game
 * show on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class HandReconExample {
	@Test
	public void recognizeInk() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("ink")));
		UnityHostActivity.start();
		HandReconPlugin plugin = (HandReconPlugin) HandReconPlugin.instance();
		plugin.onResume();
		while (!UnityHostActivity.awaitMessage().equals("HandReconManager.onInitialized(true)")) {
		}
		boolean boxes = false;
		for (String line : lines) {
			String[] box = line.trim().split("\\s+");
			if (!box[0].equals("box")) continue;
			if (!boxes) plugin.clearBoundingBox();
			boxes = true;
			plugin.addBoundingBox(Integer.parseInt(box[1]), Integer.parseInt(box[2]),
					Integer.parseInt(box[3]), Integer.parseInt(box[4]));
		}
		if (boxes) plugin.applyBoundingBox();
		for (String line : lines) {
			if (!line.isBlank() && !line.trim().startsWith("box")) UnityHostActivity.draw(plugin, line);
		}
		plugin.recognizeStart(true);
		UnityHostActivity.awaitMessage();
		plugin.onDestroy();
	}
}
