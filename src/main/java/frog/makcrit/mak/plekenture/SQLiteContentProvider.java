/*
 * Abstract content provider base holding a Boolean flag kept separately for each calling thread.
 */
package frog.makcrit.mak.plekenture;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
