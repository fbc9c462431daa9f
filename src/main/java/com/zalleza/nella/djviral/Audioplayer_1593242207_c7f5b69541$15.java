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
    public final void onStatus(final String title, final int savedFeedItemId)
    {
        // The title is kept only when the id is -3 or -1; any other id leaves downloadTitle
        // unchanged.
        if(savedFeedItemId == -3 || savedFeedItemId == -1)
            outer.downloadTitle = title;
    }
}
