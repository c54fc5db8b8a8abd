// Stand-in for Unity's player class: prints the messages sent to the game and keeps them for tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		String line = gameObject + "." + methodName + ": " + message;
		// Only printed and kept; Unity delivers it to the game.
		System.out.println(line);
		messages.add(line);
	}
}
