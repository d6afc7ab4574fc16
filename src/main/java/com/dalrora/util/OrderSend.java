/*
 * Sends a command string through the IMService singleton, and drops the command without notice
 * when no service instance exists.
 */
package com.dalrora.util;

import com.dalrora.service.IMService;

/**
 * 请求指令封装类
 */
public class OrderSend {
	
	/**
	 * 发送请求指令方法
	 * @param code 请求代码
	 */
	public static void sendOrder(String code) {
		if (IMService.getInstance() != null) 
			IMService.getInstance().sendMessage(code);
	}
}
