/*
 * Shared constants: an intent key for a game id, plus two error codes.
 */
package com.draralor.maqiu.util;

public class PersistentKeyUtil {
	public static final String ACTIVITY_GAMEINFO_GAMEID = "com.draralor.gameid";
	
	public static final int NETWORK_ERROR = 0;
	public static final int SERVER_ERROR = 1;
}
