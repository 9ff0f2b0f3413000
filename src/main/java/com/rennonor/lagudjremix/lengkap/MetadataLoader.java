package com.rennonor.lagudjremix.lengkap;

import android.os.AsyncTask;

/**
 * The common base of the tasks that load track info in the background, so a screen can hold
 * whichever one runs and cancel it. A cancelled task calls its callback no more.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
