package com.mivorio.dev245803.app667300;

import android.widget.Toast;

final class Podcast25719NoTrackInfo implements Runnable
{
    final Podcast25719 this$0;
    
    Podcast25719NoTrackInfo(final Podcast25719 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no track info dialog follows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
