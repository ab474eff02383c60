/*
 * Static checks on typed text: a regex test for e-mail form on the trimmed input, and two scans
 * that stop at the first digit or letter found. All three return false on null.
 */
package com.galranix.auvilink.utils;

import java.util.regex.Pattern;

/**
 * Text checks of the account screens: e-mail form and the password rules (a letter and a digit).
 */
public class StringUtils {

    /**
     * One or more word, dot, plus or minus characters, then '@', a label, and at least one
     * ".label", so a bare host after '@' fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean emailFormat(String str) {
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    public static boolean hasDigit(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isContainLetter(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Only ASCII letters count here, while hasDigit uses Character.isDigit and so accepts
            // any Unicode digit.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                return true;
            }
        }
        return false;
    }
}
