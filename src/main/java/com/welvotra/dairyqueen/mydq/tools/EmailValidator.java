/*
 * Accepts an email only if it is non-empty, has at least MIN_EMAIL_LENGTH characters and fully
 * matches Android's EMAIL_ADDRESS pattern.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.util.Patterns;

import com.dradelio.libdroid.tools.StringUtils;

public class EmailValidator {

	public static boolean validate(String target) {
		final boolean isValid;
		if (StringUtils.isEmpty(target) || target.length() < MIN_EMAIL_LENGTH) {
			isValid = false;
		} else {
			isValid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
		return isValid;
	}

	private static final int MIN_EMAIL_LENGTH = 7;

}
