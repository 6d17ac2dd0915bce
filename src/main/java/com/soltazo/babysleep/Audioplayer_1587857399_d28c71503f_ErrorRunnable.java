/*
 * Runnable for the failure path of reading track info; the activity serves as the owner of dialog
 * 3 and as the Context for the toast.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audioplayer_1587857399_d28c71503f_ErrorRunnable implements Runnable {
  final AudioplayerActivity activity;

  Audioplayer_1587857399_d28c71503f_ErrorRunnable(AudioplayerActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
