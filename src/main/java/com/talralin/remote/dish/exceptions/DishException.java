/*
 * Exception whose message is built with String.format, either from an ErrorCode or from a pattern
 * and its arguments.
 */
package com.talralin.remote.dish.exceptions;

import com.talralin.remote.dish.utils.ErrorCode;

public class DishException extends Exception {

    public DishException(final ErrorCode ec) {
        super(String.format("Dish Error: %s", ec.toString()));
    }

    public DishException(final String s, final Object... args) {
        super(String.format(s, args));
    }

}
