package com.soltazo.babysleep;

/**
 * Track callback bound to one activity and item. Load results are passed on with that item.
 */
final class Audioplayer_1587857399_d28c71503f$16 implements AudioCallbacks.TrackCallback {
  final Audioplayer_1587857399_d28c71503f activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f$16(Audioplayer_1587857399_d28c71503f activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackDetails details) {
    Audioplayer_1587857399_d28c71503f.access$3300(this.activity, this.item, details);
  }

  @Override
  public final void onTrackError(String message, int code) {
    // Only codes -3 and -1 keep the message. Other errors are ignored.
    if (code == -3 || code == -1) {
      this.activity.trackErrorMessage = message;
    }

  }
}
