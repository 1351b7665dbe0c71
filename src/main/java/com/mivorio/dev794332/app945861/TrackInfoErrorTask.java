package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  final Audio505108 owner;

  TrackInfoErrorTask(Audio505108 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed first, as on the success paths.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
