package com.mivorio.dev794332.app945861;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread and can be cancelled.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
