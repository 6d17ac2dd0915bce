package com.soltazo.babysleep;

/**
 * Fallback that shows track info for the item with empty metadata, using only its title and path.
 */
final class Audioplayer_1587857399_d28c71503f$18 implements Runnable {
  final Audioplayer_1587857399_d28c71503f activity;
  final AudioItem item;

  Audioplayer_1587857399_d28c71503f$18(Audioplayer_1587857399_d28c71503f activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1587857399_d28c71503f.access$5300(this.activity);
    Audioplayer_1587857399_d28c71503f.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    Audioplayer_1587857399_d28c71503f.access$5100(this.activity);
    // Ready is set before the dialog is shown, in the same order as the metadata callback.
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
