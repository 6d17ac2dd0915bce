/*
 * Metadata callback for one item: the tag values replace the activity's track fields, and the item
 * supplies the name and location.
 */
package com.soltazo.babysleep;

/**
 * Fills the track info fields for the item, then shows dialog 2.
 */
final class Audioplayer_1587857399_d28c71503f_MetadataCallback implements MetadataCallback {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f_MetadataCallback(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    // Dialog 3 is removed first, and playback info is cleared before any track field is written.
    this.activity.removeDialog(3);
    this.activity.clearPlaybackInfo();
    this.activity.mTrackName = this.item.title;
    // Null metadata leaves artist, album and genre empty instead of null. The comment is always
    // empty.
    if (metadata != null) {
      this.activity.mTrackArtist = metadata.artist;
      this.activity.mTrackAlbum = metadata.album;
      this.activity.mTrackGenre = metadata.genre;
    } else {
      this.activity.mTrackArtist = "";
      this.activity.mTrackAlbum = "";
      this.activity.mTrackGenre = "";
    }

    this.activity.mTrackComment = "";
    this.activity.mTrackLocation = this.item.location;
    // Called only after every track field, location included, has been assigned.
    this.activity.refreshTrackViews();
    // mUpdateCurrentTrack is set before showDialog(2) is called.
    this.activity.mUpdateCurrentTrack = true;
    // refreshControls runs after the flag is set and before dialog 2 opens.
    this.activity.refreshControls();
    this.activity.showDialog(2);
  }
}
