/*
 * One user bound to a device, filled from the username key of the device user list reply.
 */
package com.dalrora.entity;

/**
 * 绑定同一设备的用户
 */
public class FriendBean {
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
