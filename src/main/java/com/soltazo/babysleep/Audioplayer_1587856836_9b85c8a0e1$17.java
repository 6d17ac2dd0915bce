package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1$17 implements MetadataCallback
{
    final Audioplayer_1587856836_9b85c8a0e1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1$17(Audioplayer_1587856836_9b85c8a0e1 audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	@Override
	public final void onMetadata(MediaMetadata slMetadata)
	{
		// The progress dialog is removed even when no metadata was found
		audioplayer.removeDialog(3);
		audioplayer.cancelInfoRequest();
		audioplayer.infoName = item.name;
		// Without metadata the title, artist and album are blanked. The comment is blanked either
		// way.
		if (slMetadata != null)
		{
			audioplayer.infoTitle = slMetadata.title;
			audioplayer.infoArtist = slMetadata.artist;
			audioplayer.infoAlbum = slMetadata.album;
		}
		else
		{
			audioplayer.infoTitle = "";
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		audioplayer.updateTrackInfo();
		// All fields are filled and infoReady is set before showDialog(2), which comes last.
		audioplayer.infoReady = true;
		audioplayer.resetInfoDialog();
		audioplayer.showDialog(2);
	}
}
