package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c$18
	implements Runnable
{
	/**
	 * Same steps as the metadata callback with no metadata, except that the logo load is scheduled
	 * before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
        this$0.loadImageLater();
        this$0.loadLogoLater();
        this$0.mediaUrl = audioItem.url;
        this$0.artistInfo = "";
        this$0.albumInfo = "";
        this$0.trackInfo = "";
        this$0.audio_page_url = "";
        this$0.audio_jing_filename = audioItem.jingleFilename;
        this$0.setMediaUrlFields();
        this$0.playingStream = true;
        this$0.showDialog(2);
	}

	final Audioplayer_1587856899_009d2e9f3c this$0;
	final AudioItem audioItem;
	
	Audioplayer_1587856899_009d2e9f3c$18(Audioplayer_1587856899_009d2e9f3c audioplayer_1587856899_009d2e9f3c, AudioItem audioitem)
	{
		this$0 = audioplayer_1587856899_009d2e9f3c;
		audioItem = audioitem;
	}
}
