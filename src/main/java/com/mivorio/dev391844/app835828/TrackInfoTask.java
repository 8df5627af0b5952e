package com.mivorio.dev391844.app835828;

import android.os.AsyncTask;

/**
 * A track-info lookup for the info dialog: it runs in the background and hands its result to its
 * callback on the main thread. The screens keep the running lookup under this type so that the
 * progress dialog's cancel can stop it; a cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
