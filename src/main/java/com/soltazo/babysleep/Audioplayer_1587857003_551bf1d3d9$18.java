package com.soltazo.babysleep;

final class Audioplayer_1587857003_551bf1d3d9$18 implements Runnable
{
	final Audioplayer_1587857003_551bf1d3d9 outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9$18(Audioplayer_1587857003_551bf1d3d9 activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	/**
	 * Same as the metadata path with every text field blank, except that refreshTrackInfo runs
	 * before the fields are filled rather than after applyTrackInfo.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1587857003_551bf1d3d9.clearTrackInfo(outer);
		Audioplayer_1587857003_551bf1d3d9.refreshTrackInfo(outer);
		outer.trackPath = item.path;
		outer.trackTitle = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.trackName = item.name;
		Audioplayer_1587857003_551bf1d3d9.applyTrackInfo(outer);
		outer.editingTrack = true;
		outer.showDialog(2);
	}
}
