package com.mivorio.dev245803.app667300;

import android.content.ContentProvider;

/**
 * A base content provider for SQLite databases.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value. A thread that never set it reads null, not false.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
