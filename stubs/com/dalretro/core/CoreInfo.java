package com.dalretro.core;

import java.util.UUID;

/**
 * Stand-in for the web SDK's sign-in core, which is not to be had here: a device id made once per
 * process, and no signed-in user, so the cached e-mail is empty.
 */
public class CoreInfo {
	private static final CoreInfo INSTANCE = new CoreInfo();

	private final String guid = UUID.randomUUID().toString();

	public static CoreInfo getInstance() {
		return INSTANCE;
	}

	public String getGUID() {
		return guid;
	}

	public String getCachedUserEmail() {
		return "";
	}
}
