package com.soltazo.babysleep;

final class Audioplayer_1587857003_551bf1d3d9$17 implements MetadataCallback
{
	final Audioplayer_1587857003_551bf1d3d9 outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9$17(Audioplayer_1587857003_551bf1d3d9 activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	/**
	 * Replaces the track fields with those of this item and opens dialog 2 in editing mode. A null
	 * metadata gives empty title, artist and album, and the comment is always cleared.
	 */
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		Audioplayer_1587857003_551bf1d3d9.clearTrackInfo(outer);
		outer.trackPath = item.path;
		if (metadata != null)
		{
			outer.trackTitle = metadata.title;
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
		}
		else
		{
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
		}
		outer.trackComment = "";
		outer.trackName = item.name;
		Audioplayer_1587857003_551bf1d3d9.applyTrackInfo(outer);
		outer.editingTrack = true;
		Audioplayer_1587857003_551bf1d3d9.refreshTrackInfo(outer);
		outer.showDialog(2);
	}
}
