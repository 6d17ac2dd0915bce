package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1$18 implements Runnable
{
    final Audioplayer_1587856836_9b85c8a0e1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1$18(Audioplayer_1587856836_9b85c8a0e1 audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	/**
	 * Fills the info fields with every tag blank, as the metadata callback does without metadata,
	 * except that resetInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.cancelInfoRequest();
		audioplayer.resetInfoDialog();
		audioplayer.infoName = item.name;
		audioplayer.infoTitle = "";
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		audioplayer.updateTrackInfo();
		audioplayer.infoReady = true;
		audioplayer.showDialog(2);
	}
}
