/*
 * Starts a device-list query for a username, reporting through the listener.
 */
package com.dalrora.activity.action.login.model;

import com.dalrora.entity.DeviceInfo;

import java.util.ArrayList;

public interface QueryModel {
	public ArrayList<DeviceInfo> queryInfo(String username, QueryListener listener);
}
