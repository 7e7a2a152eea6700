/*
 * Names four error categories, from socket failures to unknown causes.
 */
package com.talralin.remote.dish.utils;

/**
 * Various errors codes.
 */
public enum ErrorCode {
    SOCKET_ERROR,
    INTERNAL_ERROR,
    NOT_FOUND,
    UNKNOWN
}
