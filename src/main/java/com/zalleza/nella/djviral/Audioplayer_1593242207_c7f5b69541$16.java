package com.zalleza.nella.djviral;

final class Audioplayer_1593242207_c7f5b69541$16
    implements TrackInfoCallback
{
	final Audioplayer_1593242207_c7f5b69541 outer;
    final AudioItem item;
    
    Audioplayer_1593242207_c7f5b69541$16(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
    {            
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	// Closes dialog 3 before dialog 2 is shown with the new info.
    	outer.removeDialog(3);
    	Audioplayer_1593242207_c7f5b69541.cancelTrackInfoTimeout(outer);
    	outer.infoTitle = item.title;
        // With no track info, the artist, album and year fields are cleared to empty strings, so
        // values from an earlier track are not shown.
        if(trackInfo != null)
        {
        	outer.infoArtist = trackInfo.artist;
        	outer.infoAlbum = trackInfo.album;
        	outer.infoYear = trackInfo.year;
        } else
        {
        	outer.infoArtist = "";
        	outer.infoAlbum = "";
        	outer.infoYear = "";
        }
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        Audioplayer_1593242207_c7f5b69541.dropTrackInfoDialog(outer);
        // The flag is set before showDialog so that code run while the dialog is built sees it.
        outer.trackInfoShown = true;
        Audioplayer_1593242207_c7f5b69541.stopTrackInfoLookup(outer);
        outer.showDialog(2);
    }

}
