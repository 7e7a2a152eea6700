/*
 * Holds one shared result code constant that activities can compare results against.
 */
package com.talralin.android.mobile.ui;

public class LogoutUtil {
    public static final int RESULT_CLOSE_ALL = 101010101;
}
