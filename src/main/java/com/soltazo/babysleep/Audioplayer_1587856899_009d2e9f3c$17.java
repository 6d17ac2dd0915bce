package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c$17
	implements MetadataCallback
{
    /**
     * A null metadata clears artist, album and track to empty strings, so values from a previous
     * track are not shown.
     */
    @Override
    public final void onMetadata(cj media_metadata) {
        this$0.removeDialog(3);
        this$0.loadImageLater();
        this$0.mediaUrl = audioItem.url;
        if(media_metadata != null) {
            this$0.artistInfo = media_metadata.artist;
            this$0.albumInfo = media_metadata.album;
            this$0.trackInfo = media_metadata.track;
        } else {
            this$0.artistInfo = "";
            this$0.albumInfo = "";
            this$0.trackInfo = "";
        }
        this$0.audio_page_url = "";
        this$0.audio_jing_filename = audioItem.jingleFilename;
        // Runs after every field is assigned so it sees the new values.
        this$0.setMediaUrlFields();
        // Set before showDialog(2) so the dialog sees the stream as playing.
        this$0.playingStream = true;
        this$0.loadLogoLater();
        this$0.showDialog(2);
    }

    final Audioplayer_1587856899_009d2e9f3c this$0;
    final AudioItem audioItem;

    Audioplayer_1587856899_009d2e9f3c$17(Audioplayer_1587856899_009d2e9f3c audioplayer_1587856899_009d2e9f3c, AudioItem audioitem)
    {
        this$0 = audioplayer_1587856899_009d2e9f3c;
        audioItem = audioitem;
    }
}
