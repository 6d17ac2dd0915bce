/*
 * Metadata callback holding the activity and one item, which together fill the activity's track
 * fields once the tags arrive.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587857003_551bf1d3d9_MetadataCallback implements MetadataCallback
{
	final AudioplayerActivity outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9_MetadataCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	/**
	 * Replaces the track fields with those of this item and opens dialog 2 in editing mode. A null
	 * metadata gives empty title, artist and album, and the comment is always cleared.
	 */
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.clearPlaybackInfo();
		outer.mTrackLocation = item.location;
		if (metadata != null)
		{
			outer.mTrackTitle = metadata.title;
			outer.mTrackArtist = metadata.artist;
			outer.mTrackAlbum = metadata.album;
		}
		else
		{
			outer.mTrackTitle = "";
			outer.mTrackArtist = "";
			outer.mTrackAlbum = "";
		}
		outer.mTrackComment = "";
		// mTrackName always takes the item's title while mTrackTitle takes the tag title, so the
		// two can differ.
		outer.mTrackName = item.title;
		outer.refreshTrackViews();
		// Set after refreshTrackViews and before refreshControls and showDialog(2); the fallback
		// runnable instead calls refreshControls before setting it.
		outer.mUpdateCurrentTrack = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
