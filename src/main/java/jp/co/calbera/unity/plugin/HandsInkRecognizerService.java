/*
 * Android service that owns the handwriting recognizer and is used in-process through its binder,
 * which returns the service object itself. onBind builds and initializes the recognizer on a new
 * thread from the DIC_PATH extra and returns at once; clients poll isInitialized until loading
 * finishes. Stroke input runs addStroke, addPoint, closeStroke, and these share the service's
 * monitor with recognize and getRecognitionResult. Most other methods forward directly to the
 * recognizer. A queue class and a worker thread are also defined: the worker takes strokes from
 * the queue and, when incremental is set, posts an interim result to a handler after each one.
 */
package jp.co.calbera.unity.plugin;

import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Vector;

import pothos.recognizer.HandsInkRecognizer;
import pothos.recognizer.ProcessingStatus;
import pothos.recognizer.RecognitionResult;

public class HandsInkRecognizerService extends Service {
	final String eTAG = "HandsInkRecognizerService";

	/**
	 * The stroke being drawn; addStroke replaces it, addPoint appends to it, and access is guarded
	 * by this.
	 */
	private Vector<Point> points;

	private RecognitionWorker worker;

	private boolean incremental = false;

	/**
	 * Null until the loader thread started in onBind creates it; every forwarding method assumes
	 * it is set.
	 */
	private HandsInkRecognizer recognizer = null;

	private Handler handler;
	
	/**
	 * Written by the loader thread and polled from the plugin's setup thread, hence volatile.
	 */
	private volatile boolean initialized = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		recognizer.HandsInkClose();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		final String a_DicPath = intent.getStringExtra("DIC_PATH");
		
		Log.d(eTAG,"HandsInkRecognizerService::onBind = "+a_DicPath);
		
		// Dictionary loading is slow, so the recognizer is set up off the binding thread
		new Thread(){
			public void run(){
				recognizer = new HandsInkRecognizer(); 
				
				// The path arrives without a trailing separator, so one is added: …/DIC becomes
				// …/DIC/.
				recognizer.HandsInkSetDictionaryPath(a_DicPath + "/");
				
				recognizer.HandsInkInitialize();
				
				initialized = true;
				
				Log.d(eTAG,"HandsInkRecognizerService::onBind Completed");
			}
		}.start();
		// Returned before loading finishes; callers must wait for isInitialized before using the
		// recognizer.
		return new HandsInkRecognizerBinder();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind instead of onBind, and since onRebind is
		// empty the recognizer is not rebuilt.
		return true;
	}

	public boolean isInitialized(){
		return initialized;
	}
	
	public class HandsInkRecognizerBinder extends Binder {
		public HandsInkRecognizerService getService() {
			return HandsInkRecognizerService.this;
		}
	}

	/**
	 * Loops forever: blocks in buffer.get() for the next stroke, adds it to its recognizer and,
	 * when incremental, sends the recognized text under the key "result" to handler.
	 */
	class RecognitionWorker extends Thread {
		StrokeBuffer buffer;
		HandsInkRecognizer recognizer;

		RecognitionWorker(HandsInkRecognizer recognizer, StrokeBuffer buffer) {
			this.recognizer = recognizer;
			this.buffer = buffer;
		}

		public void run() {
			int a_nCount=0;

			while (true) {
				Log.d(eTAG,"RecognitionWorker run " + a_nCount++);
				
				Vector<Point> points = buffer.get();
				Point[] pts = new Point[points.size()];
				recognizer.HandsInkAddStroke(points.toArray(pts));

				if (incremental) {
					String result = recognizer.HandsInkRecognize();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("result", result);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * FIFO of strokes between a producer calling put and a consumer blocked in get.
	 */
	class StrokeBuffer {
		private final LinkedList<Vector<Point>> buffer = new LinkedList<Vector<Point>>();

		synchronized void put(Vector<Point> points) {

			buffer.addLast(points);
			notifyAll();
		}

		synchronized Vector<Point> get() {

			// A loop rather than an if, because wait can return with the queue still empty;
			// interruptions are swallowed and the wait resumes.
			while (buffer.size() <= 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			return buffer.removeFirst();
		}

		synchronized void clear() {

			// Each queued vector is emptied before the list is dropped, so a caller still holding
			// one also sees it empty.
			for (Vector<Point> points : buffer) {
				points.clear();
			}

			buffer.clear();
		}
	}

	public void addStroke() {

		synchronized (this) {
			points = new Vector<Point>();
		}
	}

	public void addPoint(int x, int y) {
		synchronized (this) {
			points.add(new Point(x, y));
		}
	}

	public void closeStroke() {

		synchronized (this) {
			// Copies into an exactly sized array; the vector stays the current stroke until the
			// next addStroke.
			Point[] pts = new Point[points.size()];
			recognizer.HandsInkAddStroke(points.toArray(pts));
		}
	}

	public String recognize() {
		synchronized (this) {
			// Holding the monitor keeps recognition from running while a stroke is being added or
			// its points change.
			return recognizer.HandsInkRecognize();
		}
	}

	public RecognitionResult getRecognitionResult() {
		synchronized (this) {
			return recognizer.HandsInkGetRecognitionResult();
		}
	}

	public void setOneLineRecognition(boolean bOneLine) {
		recognizer.HandsInkSetOneLineRecognition(bOneLine);
	}

	public String recognizeAsSingleCharacter() {
		return recognizer.HandsInkRecognizeAsSingleCharacter();
	}

	public ProcessingStatus addBoundingBox(int left, int top, int right,
			int bottom) {
		return recognizer.HandsInkAddBoundingBox(left, top, right, bottom);
	}

	public void clearBoundingBox() {
		recognizer.HandsInkClearBoundingBox();
	}

	public void setCategoryFilter(boolean checkHiragana, boolean checkKatakana,
			boolean checkAlphabet, boolean checkJis1Kanji, boolean checkJis2Kanji,
			boolean checkNumeric, boolean checkSymbol, boolean checkGreek,
			boolean checkPunctuation) {
		recognizer.HandsInkSetHiragana(checkHiragana);
		recognizer.HandsInkSetKatakana(checkKatakana);
		recognizer.HandsInkSetAlphabet(checkAlphabet);
		recognizer.HandsInkSetJis1Kanji(checkJis1Kanji);
		recognizer.HandsInkSetJis2Kanji(checkJis2Kanji);
		recognizer.HandsInkSetNumeric(checkNumeric);
		recognizer.HandsInkSetSymbol(checkSymbol);
		recognizer.HandsInkSetGreek(checkGreek);
		recognizer.HandsInkSetPunctuation(checkPunctuation);
	}

	public void setCustomCharacterFilter(String customCharacterString) {
		recognizer.HandsInkSetCustomCharacterFilter(customCharacterString);
	}

	public String getCustomCharacterFilter() {
		return recognizer.HandsInkGetCustomCharacterFilter();
	}

	public void clear() {
		recognizer.HandsInkClear();
	}

	public void close() {
		recognizer.HandsInkClose();
	}

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Adds two rows of seven square boxes, each grid_unit wide. With grid_unit 100 and
	 * grid_padding 20, row one spans y 20 to 120 and row two y 120 to 220, with columns 0–100
	 * through 600–700.
	 */
	public void enableGrid(int grid_unit, int grid_padding) {
		
		recognizer.HandsInkAddBoundingBox(0,             grid_padding, grid_unit*1,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*1,   grid_padding, grid_unit*2,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*2,   grid_padding, grid_unit*3,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*3,   grid_padding, grid_unit*4,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*4,   grid_padding, grid_unit*5,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*5,   grid_padding, grid_unit*6,   grid_padding+grid_unit);
		recognizer.HandsInkAddBoundingBox(grid_unit*6,   grid_padding, grid_unit*7,   grid_padding+grid_unit);

		recognizer.HandsInkAddBoundingBox(0  ,           grid_padding+grid_unit, grid_unit*1,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*1,   grid_padding+grid_unit, grid_unit*2,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*2,   grid_padding+grid_unit, grid_unit*3,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*3,   grid_padding+grid_unit, grid_unit*4,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*4,   grid_padding+grid_unit, grid_unit*5,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*5,   grid_padding+grid_unit, grid_unit*6,   grid_unit*2+grid_padding);
		recognizer.HandsInkAddBoundingBox(grid_unit*6,   grid_padding+grid_unit, grid_unit*7,   grid_unit*2+grid_padding);
		
		Log.d("InkNotes", "HandsInkAddBoundingBox()");
	}

}
