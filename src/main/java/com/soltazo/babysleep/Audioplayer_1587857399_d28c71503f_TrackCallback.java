/*
 * Both methods write only to the activity. A loaded result is applied through applyTrackDetails,
 * while an error changes mTrackError or nothing, and never the item.
 */
package com.soltazo.babysleep;

/**
 * Track callback bound to one activity and item. Load results are passed on with that item.
 */
final class Audioplayer_1587857399_d28c71503f_TrackCallback implements AudioCallbacks.TrackCallback {
  /**
   * Fixed at construction, so a late result still goes to the item this callback was created for.
   */
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f_TrackCallback(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackDetails details) {
    this.activity.applyTrackDetails(this.item, details);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message. Other errors are ignored.
    if (code == -3 || code == -1) {
      this.activity.mTrackError = message;
    }

  }
}
