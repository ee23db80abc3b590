/*
 * Application subclass holding a single public static String-to-Long map.
 */
package com.lannomex.bluetooth.anlockbluenewface.utility;

import android.app.Application;

import java.util.Map;

public class App extends Application {
	public static Map<String, Long> map;

}
