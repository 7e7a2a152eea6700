/*
 * Maps each unity kind to the integer code compared against WatchlistItem.TypeId.
 */
package com.talralin.android.api.model;

public enum UnityTypes {
    Series(500000004),
    Program(100000008);

    private int value;

    UnityTypes(int val) {
        this.value = val;
    }

    public int getValue() {
        return value;
    }
}
