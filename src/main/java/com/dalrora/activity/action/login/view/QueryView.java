/*
 * Callbacks the device-query presenter drives: one per device count, plus the username to query
 * and a toast for failures.
 */
package com.dalrora.activity.action.login.view;

import com.dalrora.entity.DeviceInfo;

import java.util.ArrayList;

/**
 * 查询绑定设备的界面：按设备数量跳转
 */
public interface QueryView {
	/** 绑定了多台设备 */
	public void queryMore();

	/** 没有绑定设备 */
	public void queryNull();

	public String getUsername();

	public void showToast(String desc);

	/** 只绑定了一台设备 */
	public void queryOne(ArrayList<DeviceInfo> infos);
}
