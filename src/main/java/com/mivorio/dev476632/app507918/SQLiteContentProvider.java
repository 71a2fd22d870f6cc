/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package com.mivorio.dev476632.app507918;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own value, so one thread's flag does not affect another's.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
