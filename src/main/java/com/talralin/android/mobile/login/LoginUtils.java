/*
 * Keeps login and registration values in static fields shared by the whole process, each with a
 * plain getter and setter. Nothing is cleared automatically, so a value stays until it is
 * overwritten. The Login and Register handlers read getErrorMessage when showing their error
 * dialogs, so it must be set before those codes are posted.
 */
package com.talralin.android.mobile.login;

/**
 * Abstract with only static members, so it works as a holder and is never instantiated.
 */
public abstract class LoginUtils {

    private static String errorMessage;

    private static String username;

    private static String password;

    private static String confirmPassword;

    private static String email;

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static void setErrorMessage(String errorMessage) {
        LoginUtils.errorMessage = errorMessage;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        LoginUtils.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        LoginUtils.password = password;
    }

    public static String getConfirmPassword() {
        return confirmPassword;
    }

    public static void setConfirmPassword(String confirmPassword) {
        LoginUtils.confirmPassword = confirmPassword;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        LoginUtils.email = email;
    }

}
