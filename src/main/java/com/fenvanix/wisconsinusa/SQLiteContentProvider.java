/*
 * Abstract content provider base that holds a per-thread transaction flag.
 */
package com.fenvanix.wisconsinusa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
