/*
 * Holds the fixed text codes of robot commands for movement, stopping, volume, ending recognition
 * and wake-up, so callers share one spelling of each.
 */
package com.dalrora.util;

/**
 * 机器人请求指令代码常量类
 */
public class RobotCode {
	
	public static final String RUN_UP = "1|255";

	public static final String RUN_DOWN = "2|255";

	public static final String RUN_LEFT = "3|360";

	public static final String RUN_RIGHT = "4|360";
	
	public static final String RUN_STOP = "0|0";

	public static final String VOICE_UP = "vol_up";

	public static final String VOICE_DOWN = "vol_down";
	
	/**
	 * 停止识别 收工
	 */
	public static final String STOP_RECOGNISE = "stop_recognize";
	
	public static final String WEAK_UP = "weakupcode";
}
