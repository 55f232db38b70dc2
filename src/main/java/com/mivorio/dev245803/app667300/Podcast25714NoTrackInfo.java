package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25714NoTrackInfo implements Runnable {
    final /* synthetic */ Podcast25714 this$0;

    Podcast25714NoTrackInfo(Podcast25714 podcast25714) {
        this.this$0 = podcast25714;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
