package com.adwhirl;

import java.util.GregorianCalendar;

/**
 * Stand-in for the AdWhirl ad SDK's targeting (see AdWhirlLayout); nothing is targeted.
 */
public class AdWhirlTargeting {
	public enum Gender {
		MALE, FEMALE
	}

	public static void setKeywords(String keywords) {
	}

	public static void setGender(Gender gender) {
	}

	public static void setBirthDate(GregorianCalendar birthDate) {
	}
}
