/*
 * Abstract ContentProvider base that holds only a per-thread batch-mode flag, which stays unset
 * until assigned.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
    
}
