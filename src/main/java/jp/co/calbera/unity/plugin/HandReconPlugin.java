/*
 * Connects a Unity scene to the handwriting recognition service, sending every answer back
 * asynchronously through UnitySendMessage to the HandReconManager object. instance() lazily
 * creates the shared object and records the current activity. onResume does its setup on a
 * background thread: it copies the dictionary assets to external storage, starts and binds the
 * service, waits for the recognizer to load, applies a default character filter, then sets
 * initialized and reports onInitialized. The touch methods feed strokes only while initialized and
 * set dirty_flag, which recognizeStart checks so that a request with no new ink is refused. Flags
 * and the engine reference are shared between Unity's calling thread, the main thread's service
 * callbacks and worker threads, hence volatile.
 */
package jp.co.calbera.unity.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pothos.recognizer.RecognitionCandidate;
import pothos.recognizer.RecognitionResult;

public class HandReconPlugin {
	/**
	 * Set only on the first instance() call; the copy thread uses it for the asset manager and the
	 * package name.
	 */
	static Activity s_Activity;
	static HandReconPlugin s_Instance = null;
	static final String c_UnityObject = "HandReconManager";
	static final String eTAG = "HandReconPlugin";

	/**
	 * Assigned in onServiceConnected and read from the setup and recognition threads; stays null
	 * until the service first connects.
	 */
	private volatile HandsInkRecognizerService engine;
	Intent intent;
	private volatile boolean bound = false;
	private volatile boolean initialized = false;
	/**
	 * Set by touchStart and cleared by recognizeStart, so it is true only when a stroke was begun
	 * since the last recognition.
	 */
	private volatile boolean dirty_flag = false;
	
	/**
	 * Lazy creation without locking; later calls return the same object and keep the activity
	 * captured the first time.
	 */
	public static Object instance() {
		Log.d(eTAG, "instance()");
		if(s_Instance == null) {
			s_Instance = new HandReconPlugin();
			s_Activity = UnityPlayer.currentActivity;
		}
		
		return s_Instance;
	}

	public HandReconPlugin() {
		Log.d(eTAG, "HandReconPlugin()");
	}
	
	public void onCreate(){
		Log.d(eTAG, "onCreate()");
	}

	public void onDestroy(){
		Log.d(eTAG, "onDestroy()");
		// Null when the service never connected, in which case nothing is released.
		if(engine != null){
			engine.clear();
			engine.close();
			engine.stopSelf();
		}
	}
	
	public void onResume(){
		Log.d(eTAG,"onResume()");
		// When already bound and loaded, success is reported at once and no setup is repeated;
		// otherwise the caller returns before the setup thread reports its result.
		if(bound && initialized){
			Log.d(eTAG, "Already Initialized");
			UnityPlayer.UnitySendMessage(c_UnityObject, "onInitialized", "true");		
		}else{
			Log.d(eTAG, "HandsInkRecognizerService Start");
			
			// The DIC_PATH extra is added inside the thread before startService and bindService,
			// and the service's onBind reads it from this same intent.
			intent = new Intent(UnityPlayer.currentActivity,
					HandsInkRecognizerService.class);

			new Thread(){
				public void run(){
					
					Log.d(eTAG, "DIC Copying...");
					boolean a_bCopySuccess = true;
					try 
					{
						Log.d(eTAG,"getExternalStorageDirectory="+Environment.getExternalStorageDirectory());
						AssetManager as = s_Activity.getResources().getAssets();
						String a_AssetPath = "HandRecon/";
						File a_DstFilePath = Environment.getExternalStorageDirectory();
						Log.d(eTAG,"getAbsolutePath="+a_DstFilePath.getAbsolutePath());
						// The dictionary goes to <package name>/DIC under the external storage
						// root, and the directory is created if it is missing.
						String a_DstPath = s_Activity.getPackageName() + "/" + "DIC";
						a_DstFilePath = new File(a_DstFilePath, a_DstPath);
						if(!a_DstFilePath.exists())
							a_DstFilePath.mkdirs();
						intent.putExtra("DIC_PATH", a_DstFilePath.getAbsolutePath());
						Log.d(eTAG, "DIC Path = " + a_DstFilePath.getAbsolutePath());
						// Names come back relative to HandRecon, which is why each open call
						// prefixes a_AssetPath.
						String[] a_Files = as.list("HandRecon");
						
						// One buffer is reused for every file; only the first n bytes of each read
						// are written.
						final int a_BufferSize = 8192;
						byte[] buffer = new byte[a_BufferSize];
						for(String file : a_Files){
							File of = new File(a_DstFilePath,file);
							Log.d(eTAG, "copying assetFile="+file+" :: "+of.getAbsolutePath());
							// A file already present is kept, so a changed asset does not replace
							// an existing copy. Each copy is written under a temporary name and
							// renamed when complete, so a copy cut short is not kept.
							if(of.exists())continue;
							
							File tmp = new File(a_DstFilePath,file+".tmp");
							try(InputStream is = as.open(a_AssetPath+file);
									FileOutputStream os = new FileOutputStream(tmp)){
								while(true){
									int n = is.read(buffer);
									if(n == -1) break;
									os.write(buffer,0,n);
								}
							}
							// A failed rename becomes an IOException, so it takes the same failure
							// path as a read or write error.
							if(!tmp.renameTo(of)) throw new IOException("rename "+tmp);
						}
						Log.d(eTAG, "DIC Copy done.");
					} 
					catch (IOException e) 
					{
						Log.e(eTAG, "DIC Copy Error.");
						a_bCopySuccess = false;
					}
					// Failure is reported and the service is not started; the next onResume tries again.
					if(a_bCopySuccess == false){
						UnityPlayer.UnitySendMessage(c_UnityObject, "onInitialized", "false");
						return;
					}
					
					Log.d(eTAG, "startService");
					UnityPlayer.currentActivity.startService(intent);
					
					Log.d(eTAG, "bindService");
					// BIND_AUTO_CREATE creates the service if needed; bound becomes true only when
					// onServiceConnected runs.
					UnityPlayer.currentActivity.bindService(intent, serviceConnection, UnityPlayer.currentActivity.BIND_AUTO_CREATE);
	
					// Wait until the service is bound and its recognizer has loaded the dictionary
					while(!(bound && engine.isInitialized())){
						// Polls every 300 ms with no timeout, and interruptions are ignored, so
						// the thread stays here until both conditions hold.
						try {Thread.sleep(300);} catch (InterruptedException e) {}
					}
					
					Log.d(eTAG, "initialized");
					
					// Default filter: hiragana, katakana, alphabet and numerals on; both kanji
					// levels, symbols, Greek and punctuation off. Unity can change it later with
					// setCategoryFilter.
					boolean checkHiragana = true;
					boolean checkKatakana = true;
					boolean checkAlphabet = true;
					boolean checkJis1Kanji = false;
					boolean checkJis2Kanji = false;
					boolean checkNumeric = true;
					boolean checkSymbol = false;
					boolean checkGreek = false;
					boolean checkPunctuation = false;
					
					engine.setCategoryFilter(checkHiragana,
							checkKatakana,
							checkAlphabet,
							checkJis1Kanji,
							checkJis2Kanji,
							checkNumeric,
							checkSymbol,
							checkGreek,
							checkPunctuation);
					engine.setIncremental(false);
					
					// Set only after the filter is applied, so touch input is ignored until the
					// recognizer is configured.
					initialized = true;
	
					UnityPlayer.UnitySendMessage(c_UnityObject, "onInitialized", "true");
					Log.d(eTAG, "onInitialized >>>> ");
				}
			}.start();
			
		}
	}
	
	/**
	 * Clearing initialized makes the next onResume run the full setup again; the files already
	 * copied are then skipped.
	 */
	public void onSuspend(){
		Log.d(eTAG, "onSuspend()");
		if(bound){
			UnityPlayer.currentActivity.unbindService(serviceConnection);
			bound = false;
		}
		initialized = false;
	}
	
	
	/**
	 * onServiceConnected stores engine before setting bound, so a thread that sees bound true also
	 * sees the engine.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			HandsInkRecognizerService.HandsInkRecognizerBinder binder = (HandsInkRecognizerService.HandsInkRecognizerBinder) service;
			engine = binder.getService();
			Log.d(eTAG,"onServiceConnected() ok");
			bound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			bound = false;
			Log.d(eTAG,"onServiceDisconnected() ok");
		}

	};
	
	
	/**
	 * Calls the engine directly with no initialized check, so it needs a connected service.
	 */
	public void setCategoryFilter(boolean checkHiragana, boolean checkKatakana,
			boolean checkAlphabet, boolean checkJis1Kanji, boolean checkJis2Kanji,
			boolean checkNumeric, boolean checkSymbol, boolean checkGreek,
			boolean checkPunctuation) {
		
		engine.setCategoryFilter( checkHiragana,
								  checkKatakana,
								  checkAlphabet,
								  checkJis1Kanji,
								  checkJis2Kanji,
								  checkNumeric,
								  checkSymbol,
								  checkGreek,
								  checkPunctuation);
	}	
	
	public void resolutionSet(float width,float height){
		// Only logs the values; nothing is stored or forwarded.
		Log.d(eTAG,"resolutionSet "+ engine + "="+width+","+height);
	}
	
		
	/**
	 * Each entry is {left, top, right, bottom}, kept so applyBoundingBox can send the whole set
	 * again.
	 */
	ArrayList<int[]> m_BoundingBox = new ArrayList<int[]>();
	
	public void clearBoundingBox(){
		m_BoundingBox.clear();
		engine.clearBoundingBox();
	}
	
	public void addBoundingBox(int left,int top,int right,int bottom){
		int[] a_BBox = new int[]{left,top,right,bottom};
		m_BoundingBox.add(a_BBox);
		engine.addBoundingBox(a_BBox[0],a_BBox[1],a_BBox[2],a_BBox[3]);
	}
		
	/**
	 * Clears the engine's boxes before re-adding the list, so the engine ends with exactly the
	 * stored boxes; after two addBoundingBox calls it holds two, not four.
	 */
	public void applyBoundingBox(){
		engine.setOneLineRecognition(true);
		engine.clearBoundingBox();
		for(int[] a_BBox : m_BoundingBox){
			Log.d(eTAG,"BoundingBox = "+a_BBox[0]+","+a_BBox[1]+","+a_BBox[2]+","+a_BBox[3]);
			engine.addBoundingBox(a_BBox[0],a_BBox[1],a_BBox[2],a_BBox[3]);
		}
	}
	
	
	/**
	 * Expected order is touchStart, any number of touchMove, then touchEnd. The casts truncate
	 * toward zero, so 12.7 becomes 12.
	 */
	public void touchStart(float x, float y) {
		if(initialized){
			dirty_flag = true;
			engine.addStroke();
			engine.addPoint((int)x,(int)y);	
		}
	}

	public void touchMove(float x, float y) {
		if(initialized){
			engine.addPoint((int)x,(int)y);
		}
	}
	
	public void touchEnd(){
		if(initialized){
			// Hands the points gathered since touchStart to the recognizer as one stroke.
			engine.closeStroke();
		}
	}

	
	/**
	 * Runs on its own thread. The answer arrives later as a JSON string: {"STRING": ...,
	 * "CANDIDATES": [{"chars": [...], "scores": [...]}]}, without CANDIDATES when needCandidates is
	 * false.
	 */
	public void recognizeStart(final boolean needCandidates){
		Log.d(eTAG, "invoke HandsInkRecognizerService.recognize();");
		new Thread(){
			public void run(){
				JSONObject result_dic = new JSONObject();	
				if(initialized==false){
					// The checks run on the worker thread, so errors also arrive as later messages
					// rather than return values.
					UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognizeError", "NoInitialized");				
					return;
				}
				if(dirty_flag == false){
					UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognizeError", "NoPath");				
					return;
				}
				
				Log.d(eTAG, "engine.recognize() Started");
				
				// Cleared before the ink is read, so strokes begun while recognition runs stay marked.
				dirty_flag = false;
				String result_str = engine.recognize();
				
				Log.d(eTAG, "engine.recognize() End = "+result_str);
				
		    	try {
					result_dic.put("STRING", result_str);
				} catch (Exception e) {
					UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognizeError", "InternalError 000");				
					return;
				}

		    	// Sends a message with only STRING, and no candidates.
		    	if(needCandidates == false){
		    		result_str = result_dic.toString();
		    		UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognize", result_str);
		    		return;
		    	}
				
		    	try {				
					Log.d(eTAG, "engine.getRecognitionResult() Started");
					// Reads the structured result of the recognition just run; result_str is
					// reused only for logging, while STRING keeps the first answer.
					RecognitionResult result = engine.getRecognitionResult();
					Log.d(eTAG, "engine.getRecognitionResult() End");
		
					Log.d(eTAG, "result.getResultString() Started");
					result_str = result.getResultString();
					Log.d(eTAG, "result.getResultString() = "+result_str);
					
					Log.d(eTAG, "recognize():");
					Log.d(eTAG, result_str);
		
					List<RecognitionCandidate> list = result.getRecognitionCandidateList();
					Log.d(eTAG, "Candidates size: " + list.size());
					
					try {
						JSONArray candidates = new JSONArray();
						
						// Each candidate becomes {"chars": [...], "scores": [...]}; begin and end
						// are logged but not sent.
						for ( RecognitionCandidate rc: list) {
							Log.d(eTAG, "begin: " + rc.getBegin());
							Log.d(eTAG, "end: " + rc.getEnd());
							
							char[] chars = rc.getCharacters();
							double[] scores = rc.getScores();
							
							JSONArray charArray = new JSONArray();
							for (int i = 0; i < chars.length; i++) {
								charArray.put(chars[i]);
								Log.d(eTAG, "chars: " + chars[i]);
							}
							
							JSONArray scoreArray = new JSONArray();
							for (int i = 0; i < scores.length; i++) {
								scoreArray.put(scores[i]);
								Log.d(eTAG, "  score: " + scores[i]);
							}
							
							JSONObject info = new JSONObject();
							info.put("chars", charArray);
							info.put("scores", scoreArray);
							candidates.put(info);
						}
						
						result_dic.put("CANDIDATES", candidates);	
								
				    	result_str = result_dic.toString();
			    		UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognize", result_str);
					} catch (JSONException e) {
						e.printStackTrace();
						UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognizeError", "InternalError 001");				
					}
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
					// JSON building errors report 001; any other exception, including one from the
					// engine, reports 002.
					UnityPlayer.UnitySendMessage(c_UnityObject, "onRecognizeError", "InternalError 002");				
		    	}
				return;
			}
		}.start();
	}
	
	public void clear() {
		Log.d(eTAG,"clear() "+engine);
		// Skipped until setup completes, so clear is a no-op before onInitialized true.
		if(initialized)
			engine.clear();
	}
}
