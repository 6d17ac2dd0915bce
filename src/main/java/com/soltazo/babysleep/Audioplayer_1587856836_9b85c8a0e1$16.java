package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1$16 implements AudioLoader.LoadListener
{
    final Audioplayer_1587856836_9b85c8a0e1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1$16(Audioplayer_1587856836_9b85c8a0e1 audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		audioplayer.onAudioLoaded(item, result);
	}
	
	@Override
	public final void onError(String error, int kind)
	{
		// Only error kinds -3 and -1 store the error text in lastFile. Any other kind is ignored.
		if (kind == -3 || kind == -1)
		{
			audioplayer.lastFile = error;
		}
	}
}
