/*
 * Runnable bound to the activity and one item, used when track info is shown without reading tags.
 */
package com.soltazo.babysleep;

/**
 * Fallback that shows track info for the item with empty metadata, using only its title and path.
 */
final class Audioplayer_1587857399_d28c71503f_FallbackRunnable implements Runnable {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f_FallbackRunnable(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearPlaybackInfo();
    // Controls are refreshed before the fields change, unlike the metadata callback, which
    // refreshes them last.
    this.activity.refreshControls();
    this.activity.mTrackName = this.item.title;
    this.activity.mTrackArtist = "";
    this.activity.mTrackAlbum = "";
    // This variant blanks mTrackGenre rather than mTrackTitle, matching the fields its metadata
    // callback fills.
    this.activity.mTrackGenre = "";
    this.activity.mTrackComment = "";
    this.activity.mTrackLocation = this.item.location;
    this.activity.refreshTrackViews();
    // Ready is set before the dialog is shown, in the same order as the metadata callback.
    this.activity.mUpdateCurrentTrack = true;
    this.activity.showDialog(2);
  }
}
