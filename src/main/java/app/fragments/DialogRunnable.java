package app.fragments;

import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import app.server.Statistics;

import garbage.dgtv.Dgtv;

public final class DialogRunnable implements Runnable {
    public final int kind;

    public final Object second;
    public final KeyEvent.Callback target;
    public final Object first;

    public DialogRunnable(KeyEvent.Callback target,
                           Object first,
                           Object second,
                           int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FragmentOfVerifying$1.set_progress_message(
                        (AlertDialog)target,
                        (String)first, (FragmentOfVerifying.ProgressIndicator)second);
                return;

            default:
                FragmentOfVerifying$3.update_statistics_views((Dgtv)target,
                        (Statistics)first, (Dgtv)second);
        }
    }
}
