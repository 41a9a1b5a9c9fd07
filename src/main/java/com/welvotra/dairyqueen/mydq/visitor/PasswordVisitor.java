package com.welvotra.dairyqueen.mydq.visitor;

import com.dradelio.libdroid.tools.StringUtils;

/**
 * Helper class for password-related queries.
 *
 */
public class PasswordVisitor {
    // Validate that password is min 8 chars long and max 20 chars long and has at least
    // one special character (like ., -, ?, @), and at least one number.
    private static final String PASSWORD_VALIDATION_RULE = "^((?=.*?[0-9])(?=.*?[!\"#$%&'*+,-./:;<=>?@^_+{|}\\[\\]()~]))(?!.*\\s).{8,20}$";

    /**
     * Validates password.
     * @param password
     * @return a boolean value indicating whether the password is valid
     */
    public static boolean validatePassword(String password) {
        // Null and empty give false before matching. The pattern also rejects any whitespace, e.g.
        // "abcdefg1!" passes but "abc efg1!" fails.
        return StringUtils.isEmpty(password) == false
                ? password.matches(PASSWORD_VALIDATION_RULE)
                : false;
    }
}
