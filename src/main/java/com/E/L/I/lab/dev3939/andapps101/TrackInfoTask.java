package com.E.L.I.lab.dev3939.andapps101;

import android.os.AsyncTask;

/**
 * Base of the background track-info lookups (MetadataFetchTask, AssetInfoTask, StreamInfoTask).
 * A screen keeps the running one in a single field so it can cancel it. Results are delivered in
 * onPostExecute, on the UI thread, and never after a cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
