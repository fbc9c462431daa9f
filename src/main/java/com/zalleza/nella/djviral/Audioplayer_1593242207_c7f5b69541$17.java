package com.zalleza.nella.djviral;

final class Audioplayer_1593242207_c7f5b69541$17
    implements Runnable
{
	final Audioplayer_1593242207_c7f5b69541 outer;
    final AudioItem item;
    
    Audioplayer_1593242207_c7f5b69541$17(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
    {
        this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	// Fallback that shows dialog 2 with only the item's own title and description; every other
    	// info field is cleared.
    	outer.removeDialog(3);
        Audioplayer_1593242207_c7f5b69541.cancelTrackInfoTimeout(outer);
        Audioplayer_1593242207_c7f5b69541.stopTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        Audioplayer_1593242207_c7f5b69541.dropTrackInfoDialog(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
