/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity
 * that the plug-in uses, prints each message sent to the game as one line
 * "GameObject.method(message)" and queues that line for whoever plays the game's part.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
