package com.adwhirl;

/**
 * Stand-in for the AdWhirl ad SDK's settings (see AdWhirlLayout); they change nothing.
 */
public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {
	}

	public static void setUseSmartBanner(boolean useSmartBanner) {
	}
}
