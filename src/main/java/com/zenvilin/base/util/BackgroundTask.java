package com.zenvilin.base.util;

import android.os.AsyncTask;

/**
 * Work off the main thread with its result handed back on it: onPreExecute, doInBackground(P...),
 * onProgressUpdate(Pr...) and onPostExecute(R), run by execute(P...).
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
