/*
 * Writes game messages to standard output, each category switched on by its own public static
 * flag. Per-player methods prefix every line with the player's name and the category, and
 * logInputMsg takes a null player to mean all players. logGeneralMsg prints when any flag except
 * LOG_RESULTS is set.
 */
package utils;

import mainclasses.Player;

public class Log {
	public static boolean LOG_OUTPUT = false;
	public static boolean LOG_DEBUG = false;
	public static boolean LOG_INPUT = false;
	public static boolean LOG_GAME = false;
	public static boolean LOG_RESULTS = false;

	public static void logGeneralMsg(String msg) {
		if(LOG_INPUT || LOG_DEBUG || LOG_OUTPUT || LOG_GAME)
			System.out.println(msg);
	}
	
	// Prints each "<br/>"-separated line of a non-blank message with the given prefix
	private static void log(String preMsg, String msg) {
		if (msg != null && msg.trim().length() != 0) {
				// Each "<br/>"-separated piece becomes its own prefixed console line.
				for (String s : msg.split("<br/>")) {
					System.out.println(preMsg+s);
				}
		}
	}
	
	/**
	 * The player must be non-null when the flag is on, because its name is read.
	 */
	public static void logOutputMsg(Player player, String msg) {
		if(LOG_OUTPUT)
			log("Player "+player.getName()+" OUTPUT : ", msg);
	}
	
	public static void logInputMsg(Player player, String msg) {
		if(LOG_INPUT) {
			if(player != null)
				log("Player "+player.getName()+" INPUT : ", msg);
			else {
				log("All Players INPUT : ", msg);
			}
		}
	}
	
	public static void logDebugMsg(Player player, String msg) {
		if(LOG_DEBUG)
			log("Player "+player.getName()+" DEBUG : ", msg);
	}
	
	public static void logGameMsg(Player player, String msg) {
		if(LOG_GAME)
			log("Player "+player.getName()+" GAME : ", msg);
	}

	/**
	 * The score is printed directly, with no blank-message check and no line splitting.
	 */
	public static void logResultsMsg(Player player, int score) {
		if(LOG_RESULTS)
			System.out.println("Player "+player.getName()+" SCORE : "+score);
	}
}
