package com.zalleza.nella.djviral;

final class Audioplayer_1593242207_c7f5b69541$15
    implements TrackDownloader.DownloadListener
{
	final Audioplayer_1593242207_c7f5b69541 outer;
    final AudioItem item;
    
    Audioplayer_1593242207_c7f5b69541$15(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
    {
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult dlResult)
    {
    	Audioplayer_1593242207_c7f5b69541.showDownloadResult(outer, item, dlResult);
    }

    @Override
    public final void onStatus(final String message, final int code)
    {
        // The message is kept only when the code is -3 or -1; any other code leaves
        // lastErrorMessage unchanged.
        if(code == -3 || code == -1)
            outer.lastErrorMessage = message;
    }
}
