package frog.makcrit.mak.plekenture;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch a track's info for the track info dialog; the screens
 * keep the running one to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
