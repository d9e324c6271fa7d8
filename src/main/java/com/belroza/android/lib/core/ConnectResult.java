package com.belroza.android.lib.core;

/**
 * Holds a login's result: the user key string and the avatar image bytes, both settable and
 * unchecked.
 */
public class ConnectResult {
	private String userKey;
	private byte[] avatar;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}
}
