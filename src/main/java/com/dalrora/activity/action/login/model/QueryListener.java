/*
 * Callbacks for one device query: the device list, failure, or no devices.
 */
package com.dalrora.activity.action.login.model;

import com.dalrora.entity.DeviceInfo;

import java.util.ArrayList;

public interface QueryListener {
	public void querySuccess(ArrayList<DeviceInfo> infos);
	public void queryFail();
	public void queryNull();
}
