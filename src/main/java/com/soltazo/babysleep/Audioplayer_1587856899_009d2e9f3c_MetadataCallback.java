package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c_MetadataCallback
	implements MetadataCallback
{
    /**
     * A null metadata clears artist, album and track to empty strings, so values from a previous
     * track are not shown.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata media_metadata) {
        this$0.removeDialog(3);
        this$0.clearPlaybackInfo();
        this$0.mTrackLocation = audioItem.location;
        if(media_metadata != null) {
            this$0.mTrackArtist = media_metadata.artist;
            this$0.mTrackAlbum = media_metadata.album;
            this$0.mTrackTitle = media_metadata.title;
        } else {
            this$0.mTrackArtist = "";
            this$0.mTrackAlbum = "";
            this$0.mTrackTitle = "";
        }
        this$0.mTrackComment = "";
        this$0.mTrackDescription = audioItem.description;
        // Runs after every field is assigned so it sees the new values.
        this$0.refreshTrackViews();
        // Set before showDialog(2) so refreshControls marks the current track.
        this$0.mUpdateCurrentTrack = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }

    final AudioplayerActivity this$0;
    final AudioItem audioItem;

    Audioplayer_1587856899_009d2e9f3c_MetadataCallback(AudioplayerActivity audioplayer_1587856899_009d2e9f3c, AudioItem audioitem)
    {
        this$0 = audioplayer_1587856899_009d2e9f3c;
        audioItem = audioitem;
    }
}
