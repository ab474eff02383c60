/*
 * Rates a password as weak, middle or strong by checking regular expressions in a fixed order. A
 * weak match returns at once. Otherwise any of the three middle patterns gives middle, and only a
 * password matching none of them is tried against the strong pattern.
 */
package com.galranix.auvilink.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordLevelRules {
    public static final int LEVEL_WEEK = 0;
    public static final int LEVEL_MIDDLE = 1;
    public static final int LEVEL_STRONG = 2;

    private static String week = "^([a-zA-Z]){8,20}$|^(\\d){6,20}$|^((?=[\\x21-\\x7e]+)[^A-Za-z0-9]){8,20}$|^(?!\\2+$)(?!\\1+$)[\\x02\\x01]{8,9}$|^(?!\\3+$)(?!\\1+$)[\\x03\\x01]{8,9}$|^(?!\\3+$)(?!\\2+$)[\\x02\\x03]{8,9}$|^(?=.*\\3)(?=.*\\1)(?=.*\\2)[a-zA-Z\\x21-\\x7e\\d]{8,9}$";  //弱密码
    private static String middle1 = "^(?!\\d+$)(?![a-zA-Z]+$)[\\dA-Za-z]{8,20}$";  //中密码1
    private static String middle2 = "^(?!((?=[\\x21-\\x7e]+)[^A-Za-z0-9])+$)(?![a-zA-Z]+$)[^\\u4e00-\\u9fa5\\d]{8,20}$";  //中密码2
    private static String middle3 = "^(?!((?=[\\x21-\\x7e]+)[^A-Za-z0-9])+$)(?!\\d+$)[^\\u4e00-\\u9fa5a-zA-Z]{8,20}$";  //中密码3
    private static String strong = "^(?=.*((?=[\\x21-\\x7e]+)[^A-Za-z0-9]))(?=.*[a-zA-Z])(?=.*[0-9])[^\\u4e00-\\u9fa5]{8,20}$";  //强密码

    public static int matchingPsw(String psw) {
        // Anything matching no pattern stays LEVEL_WEEK; "abc" is shorter than every pattern's
        // minimum length, so it returns 0.
        int result = LEVEL_WEEK;
        Pattern p;
        Matcher matcher;
        p = Pattern.compile(week);
        matcher = p.matcher(psw);
        if (matcher.find()) {
            return result;
        } else {
            p = Pattern.compile(middle1);
            matcher = p.matcher(psw);
            Pattern p2 = Pattern.compile(middle2);
            Matcher matcher2 = p2.matcher(psw);
            Pattern p3 = Pattern.compile(middle3);
            Matcher matcher3 = p3.matcher(psw);
            // All three middle matchers are built before this test, but && stops at the first
            // successful find.
            if (!matcher.find() && !matcher2.find() && !matcher3.find()) {
                p = Pattern.compile(strong);
                matcher = p.matcher(psw);
                if (matcher.find()) {
                    result = LEVEL_STRONG;
                }
            } else {
                result = LEVEL_MIDDLE;
            }
        }
        return result;
    }
}
