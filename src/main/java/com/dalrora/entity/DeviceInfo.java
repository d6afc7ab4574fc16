/*
 * Plain holder for one bound device and the user's details for it. Every field, including the
 * admin flag, age and sex, is kept as a String exactly as received.
 */
package com.dalrora.entity;

/**
 * 用户绑定的一台设备
 */
public class DeviceInfo {
	private String childName;
	private String deviceId;
	private String nickName;
	/**
	 * Kept as text rather than a boolean; the bind request marks an administrator with the string
	 * admin.
	 */
	private String isAdmin;
	private String childAge;
	private String childSex;
	private String usericon;
	private String userrole;

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}

	/**
	 * Holds the id without the fixed prefix that the stored current device id carries, as
	 * DevAdapter's comparison shows.
	 */
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getChildAge() {
		return childAge;
	}

	public void setChildAge(String childAge) {
		this.childAge = childAge;
	}

	public String getChildSex() {
		return childSex;
	}

	public void setChildSex(String childSex) {
		this.childSex = childSex;
	}

	public String getUsericon() {
		return usericon;
	}

	public void setUsericon(String usericon) {
		this.usericon = usericon;
	}

	public String getUserrole() {
		return userrole;
	}

	public void setUserrole(String userrole) {
		this.userrole = userrole;
	}

	@Override
	public String toString() {
		// Used for logging. Every field is printed, and null ones appear as the text null.
		return "DeviceInfo [deviceId=" + deviceId + ", nickName=" + nickName + ", isAdmin=" + isAdmin + ", userrole="
				+ userrole + ", childName=" + childName + ", childAge=" + childAge + ", childSex=" + childSex
				+ ", usericon=" + usericon + "]";
	}
}
