/*
 * Holds app-wide keys: intent extra names, a handler message code and broadcast action names, plus
 * one mutable type value.
 */
package com.dalrora.util;

public class Constants {

	public static class Config{
		public static final boolean DEVELOPER_MODE = false;
	}

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Constants(){
		super();
	}

	public static final String VALUES_SPEAK = "voice";

	public static final String VALUES_LISTEN = "distinguish";

	/**
	 * Not final, so unlike the constants around it, this value is mutable shared state.
	 */
	public static String VALUES_TYPE = "";

	public static final String INTENT_ALBUM = "album";

	public static final String INTENT_ALBUM_SONG = "album_song";

	public static final String INTENT_ALBUM_DETAIL = "album_detail";

	public static final String INTNET_ALBUM_ID = "album_id";

	public enum ALBUM {
		STORY, CHLIDREN
	}

	/**
	 * handler msg
	 */
	public static final int FRAG_HANDLER = 2001;

	/**
	 * broadCast
	 */
	public static final String MESSAGE_COME_FROM_ROBOT = "com.dalrora.ui.mainactivity.MESSAGE_COME_FROM_ROBOT";
	
	public static final String NOTIFITION_REWARD = "com.dalrora.fragment.RewardActivity.NOTIFITION_REWARD";
}
