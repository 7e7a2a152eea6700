/*
 * Declares a class with no members, so it holds no state or behavior.
 */
package com.talralin.android.api.model.persistance;

public class DataCleanupManager
{
}
