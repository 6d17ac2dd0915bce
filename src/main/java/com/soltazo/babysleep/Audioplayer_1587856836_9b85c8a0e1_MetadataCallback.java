/*
 * Metadata step of the track-info lookup. On the main thread it fills the info fields from the
 * file's tags, or with blanks when there are none, with the item's title as name and its location
 * as location, then redraws the grid and shows dialog 2.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1_MetadataCallback implements MetadataCallback
{
    final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1_MetadataCallback(AudioplayerActivity audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata slMetadata)
	{
		// The progress dialog is removed even when no metadata was found
		audioplayer.removeDialog(3);
		audioplayer.clearPlaybackInfo();
		audioplayer.mTrackName = item.title;
		// Without metadata the title, artist and album are blanked. The comment is blanked either
		// way.
		if (slMetadata != null)
		{
			audioplayer.mTrackTitle = slMetadata.title;
			audioplayer.mTrackArtist = slMetadata.artist;
			audioplayer.mTrackAlbum = slMetadata.album;
		}
		else
		{
			audioplayer.mTrackTitle = "";
			audioplayer.mTrackArtist = "";
			audioplayer.mTrackAlbum = "";
		}
		audioplayer.mTrackComment = "";
		audioplayer.mTrackLocation = item.location;
		// The text is rebuilt here, because a dialog 2 that is already built is reused as it is.
		audioplayer.refreshTrackViews();
		// All fields are filled and mUpdateCurrentTrack is set before showDialog(2), which comes last.
		audioplayer.mUpdateCurrentTrack = true;
		audioplayer.refreshControls();
		audioplayer.showDialog(2);
	}
}
