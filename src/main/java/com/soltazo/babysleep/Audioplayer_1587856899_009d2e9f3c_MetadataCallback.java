/*
 * Callback for the tags of one audio item. It closes dialog 3 and clears playback info. It then
 * copies the tags, plus the item's location and description, into the activity's track fields.
 * Last, it refreshes the views and controls and shows dialog 2.
 */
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
        // Dialog 3 is closed before anything else, so it is gone in both the null and the non-null
        // branch.
        audioplayer.removeDialog(3);
        audioplayer.clearPlaybackInfo();
        audioplayer.mTrackLocation = audioItem.location;
        if(media_metadata != null) {
            audioplayer.mTrackArtist = media_metadata.artist;
            audioplayer.mTrackAlbum = media_metadata.album;
            audioplayer.mTrackTitle = media_metadata.title;
        } else {
            audioplayer.mTrackArtist = "";
            audioplayer.mTrackAlbum = "";
            audioplayer.mTrackTitle = "";
        }
        audioplayer.mTrackComment = "";
        // The description comes from the item, not from the tags; this variant sets mTrackTitle
        // but never mTrackName.
        audioplayer.mTrackDescription = audioItem.description;
        // Runs after every field is assigned so it sees the new values.
        audioplayer.refreshTrackViews();
        // Set before showDialog(2) so refreshControls marks the current track.
        audioplayer.mUpdateCurrentTrack = true;
        audioplayer.refreshControls();
        audioplayer.showDialog(2);
    }

    final AudioplayerActivity audioplayer;
    final AudioItem audioItem;

    Audioplayer_1587856899_009d2e9f3c_MetadataCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        audioItem = audioitem;
    }
}
