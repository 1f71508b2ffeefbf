package com.telderen.lagunellakharismaoffline2019;

import android.widget.Toast;

final class Audio604837_TrackInfoFailureRunnable implements Runnable {
    final Audio604843 outer;

    Audio604837_TrackInfoFailureRunnable(Audio604843 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);
        // The outer activity serves as the Context for the toast, which is shown only after the
        // progress dialog is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
