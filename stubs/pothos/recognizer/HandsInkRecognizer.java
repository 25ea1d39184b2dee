/*
 * Stand-in for the recognizer library pothos.recognizer, which no registry serves. It reads the
 * plain dictionary "dictionary.txt" from the dictionary path, one character a line: the character,
 * its category, then its strokes as "x,y" points, strokes split by "/". Ink and templates are
 * scaled into a unit square, keeping their aspect ratio, joined into one line and resampled; a
 * template scores the mean distance between matching points plus a penalty for each stroke of
 * difference. Lower is closer.
 */
package pothos.recognizer;

import android.graphics.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandsInkRecognizer {
	static final String DICTIONARY_FILE = "dictionary.txt";
	static final int SAMPLES = 32;
	static final double STROKE_PENALTY = 0.05;
	static final int MAX_CANDIDATES = 5;

	private static class Template {
		final char character;
		final String category;
		final int strokes;
		final double[][] line;

		Template(char character, String category, List<Point[]> ink) {
			this.character = character;
			this.category = category;
			this.strokes = ink.size();
			this.line = line(ink);
		}
	}

	private String dictionaryPath = "";
	private final List<Template> dictionary = new ArrayList<Template>();
	private final List<Point[]> strokes = new ArrayList<Point[]>();
	/** Each entry is {left, top, right, bottom}. */
	private final List<int[]> boxes = new ArrayList<int[]>();
	private final Set<String> disabledCategories = new HashSet<String>();
	private String customCharacterFilter = "";
	private boolean oneLine = false;
	private RecognitionResult result = new RecognitionResult("", new ArrayList<RecognitionCandidate>());

	public synchronized void HandsInkSetDictionaryPath(String path) {
		dictionaryPath = path;
	}

	/** Loads the dictionary; without one nothing is recognized. */
	public synchronized void HandsInkInitialize() {
		dictionary.clear();
		File file = new File(dictionaryPath, DICTIONARY_FILE);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String row = in.readLine(); row != null; row = in.readLine()) {
				String[] fields = row.trim().split("\\s+", 3);
				if (fields.length < 3) continue;
				List<Point[]> ink = new ArrayList<Point[]>();
				for (String stroke : fields[2].split("/")) {
					String[] xy = stroke.trim().split("\\s+");
					Point[] points = new Point[xy.length];
					for (int i = 0; i < xy.length; i++) {
						String[] v = xy[i].split(",");
						points[i] = new Point(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
					}
					ink.add(points);
				}
				dictionary.add(new Template(fields[0].charAt(0), fields[1], ink));
			}
		} catch (IOException e) {
			dictionary.clear();
		}
	}

	public synchronized void HandsInkAddStroke(Point[] points) {
		strokes.add(points);
	}

	public synchronized void HandsInkClear() {
		strokes.clear();
	}

	public synchronized void HandsInkClose() {
		strokes.clear();
		dictionary.clear();
	}

	public synchronized void HandsInkSetOneLineRecognition(boolean oneLine) {
		this.oneLine = oneLine;
	}

	public synchronized ProcessingStatus HandsInkAddBoundingBox(int left, int top, int right, int bottom) {
		boxes.add(new int[]{left, top, right, bottom});
		return ProcessingStatus.DONE;
	}

	public synchronized void HandsInkClearBoundingBox() {
		boxes.clear();
	}

	public void HandsInkSetHiragana(boolean on) { setCategory("hiragana", on); }
	public void HandsInkSetKatakana(boolean on) { setCategory("katakana", on); }
	public void HandsInkSetAlphabet(boolean on) { setCategory("alphabet", on); }
	public void HandsInkSetJis1Kanji(boolean on) { setCategory("jis1kanji", on); }
	public void HandsInkSetJis2Kanji(boolean on) { setCategory("jis2kanji", on); }
	public void HandsInkSetNumeric(boolean on) { setCategory("numeric", on); }
	public void HandsInkSetSymbol(boolean on) { setCategory("symbol", on); }
	public void HandsInkSetGreek(boolean on) { setCategory("greek", on); }
	public void HandsInkSetPunctuation(boolean on) { setCategory("punctuation", on); }

	private synchronized void setCategory(String category, boolean on) {
		if (on) disabledCategories.remove(category);
		else disabledCategories.add(category);
	}

	/** While not empty, only these characters can come back. */
	public synchronized void HandsInkSetCustomCharacterFilter(String characters) {
		customCharacterFilter = characters;
	}

	public synchronized String HandsInkGetCustomCharacterFilter() {
		return customCharacterFilter;
	}

	/**
	 * With one-line recognition on and boxes set, each box is one character, boxes in the order
	 * they were added; otherwise all strokes are one character.
	 */
	public synchronized String HandsInkRecognize() {
		List<List<Integer>> segments = new ArrayList<List<Integer>>();
		if (oneLine && !boxes.isEmpty()) {
			for (int[] box : boxes) {
				List<Integer> segment = new ArrayList<Integer>();
				for (int i = 0; i < strokes.size(); i++) {
					int[] b = bounds(Collections.singletonList(strokes.get(i)));
					double x = (b[0] + b[2]) / 2.0, y = (b[1] + b[3]) / 2.0;
					if (box[0] <= x && x < box[2] && box[1] <= y && y < box[3]) segment.add(i);
				}
				if (!segment.isEmpty()) segments.add(segment);
			}
		} else if (!strokes.isEmpty()) {
			segments.add(allStrokes());
		}
		StringBuilder text = new StringBuilder();
		List<RecognitionCandidate> candidates = new ArrayList<RecognitionCandidate>();
		for (List<Integer> segment : segments) {
			RecognitionCandidate candidate = candidate(segment);
			if (candidate == null) continue;
			candidates.add(candidate);
			text.append(candidate.getCharacters()[0]);
		}
		result = new RecognitionResult(text.toString(), candidates);
		return result.getResultString();
	}

	public synchronized RecognitionResult HandsInkGetRecognitionResult() {
		return result;
	}

	/** Reads all strokes as one character, whatever the boxes. */
	public synchronized String HandsInkRecognizeAsSingleCharacter() {
		RecognitionCandidate candidate = strokes.isEmpty() ? null : candidate(allStrokes());
		return candidate == null ? "" : String.valueOf(candidate.getCharacters()[0]);
	}

	private List<Integer> allStrokes() {
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < strokes.size(); i++) all.add(i);
		return all;
	}

	/** The closest allowed templates for the given strokes, or null when none is allowed. */
	private RecognitionCandidate candidate(List<Integer> segment) {
		List<Point[]> ink = new ArrayList<Point[]>();
		for (int i : segment) ink.add(strokes.get(i));
		double[][] line = line(ink);
		final Map<Template, Double> scores = new LinkedHashMap<Template, Double>();
		for (Template t : dictionary) {
			if (disabledCategories.contains(t.category)) continue;
			if (!customCharacterFilter.isEmpty() && customCharacterFilter.indexOf(t.character) < 0) continue;
			double distance = 0;
			for (int i = 0; i < SAMPLES; i++) {
				distance += Math.hypot(line[i][0] - t.line[i][0], line[i][1] - t.line[i][1]);
			}
			scores.put(t, distance / SAMPLES + STROKE_PENALTY * Math.abs(t.strokes - ink.size()));
		}
		if (scores.isEmpty()) return null;
		List<Template> best = new ArrayList<Template>(scores.keySet());
		Collections.sort(best, (a, b) -> Double.compare(scores.get(a), scores.get(b)));
		int n = Math.min(MAX_CANDIDATES, best.size());
		char[] characters = new char[n];
		double[] values = new double[n];
		for (int i = 0; i < n; i++) {
			characters[i] = best.get(i).character;
			values[i] = scores.get(best.get(i));
		}
		return new RecognitionCandidate(segment.get(0), segment.get(segment.size() - 1), characters, values);
	}

	/** {left, top, right, bottom} of all points. */
	private static int[] bounds(List<Point[]> ink) {
		int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (Point[] stroke : ink) {
			for (Point p : stroke) {
				b[0] = Math.min(b[0], p.x);
				b[1] = Math.min(b[1], p.y);
				b[2] = Math.max(b[2], p.x);
				b[3] = Math.max(b[3], p.y);
			}
		}
		return b;
	}

	/** The strokes scaled into a unit square, joined in order and resampled to SAMPLES points. */
	private static double[][] line(List<Point[]> ink) {
		int[] b = bounds(ink);
		double scale = Math.max(1, Math.max(b[2] - b[0], b[3] - b[1]));
		List<double[]> points = new ArrayList<double[]>();
		for (Point[] stroke : ink) {
			for (Point p : stroke) points.add(new double[]{(p.x - b[0]) / scale, (p.y - b[1]) / scale});
		}
		if (points.size() == 1) points.add(points.get(0));
		double[] length = new double[points.size()];
		for (int i = 1; i < length.length; i++) {
			double[] p = points.get(i - 1), q = points.get(i);
			length[i] = length[i - 1] + Math.hypot(q[0] - p[0], q[1] - p[1]);
		}
		double[][] line = new double[SAMPLES][];
		int j = 0;
		for (int k = 0; k < SAMPLES; k++) {
			double at = length[length.length - 1] * k / (SAMPLES - 1);
			while (j < length.length - 2 && length[j + 1] < at) j++;
			double[] p = points.get(j), q = points.get(j + 1);
			double span = length[j + 1] - length[j];
			double t = span > 0 ? Math.min(1, (at - length[j]) / span) : 0;
			line[k] = new double[]{p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1])};
		}
		return line;
	}
}
