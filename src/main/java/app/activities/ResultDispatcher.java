package app.activities;

import android.content.Intent;

/**
 * Holds one activity result so it can run later as a MainActivity.Request. The request itself is
 * passed on to handleActivityResult.
 */
public final class ResultDispatcher implements MainActivity.Request.Fn
{
    public final MainActivity activity;
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ResultDispatcher (MainActivity activity, int requestCode, int resultCode,
                             Intent data)
    {
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void run (MainActivity.Request self) {
        MainActivity.handleActivityResult(activity, resultCode, requestCode, data, self);
    }
}
