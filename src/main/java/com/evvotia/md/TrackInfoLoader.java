package com.evvotia.md;

import android.os.AsyncTask;

/**
 * A running track info lookup, as the screens hold it to cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
