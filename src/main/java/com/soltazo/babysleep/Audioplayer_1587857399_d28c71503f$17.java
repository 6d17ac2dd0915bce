package com.soltazo.babysleep;

/**
 * Fills the track info fields for the item, then shows dialog 2.
 */
final class Audioplayer_1587857399_d28c71503f$17 implements MetadataCallback {
  final Audioplayer_1587857399_d28c71503f activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f$17(Audioplayer_1587857399_d28c71503f activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata) {
    this.activity.removeDialog(3);
    Audioplayer_1587857399_d28c71503f.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and genre empty instead of null. The comment is always
    // empty.
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoGenre = metadata.genre;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
    }

    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    Audioplayer_1587857399_d28c71503f.access$5100(this.activity);
    // trackInfoReady is set before showDialog(2) is called.
    this.activity.trackInfoReady = true;
    Audioplayer_1587857399_d28c71503f.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
