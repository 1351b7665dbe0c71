package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class Audio519407$19
    implements Runnable
{

    final Audio519407 outer;

    Audio519407$19(Audio519407 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
