package com.zalleza.nella.djviral;

import android.widget.Toast;

final class Audioplayer_1593242207_c7f5b69541$18
    implements Runnable
{
	final Audioplayer_1593242207_c7f5b69541 outer;
    
    Audioplayer_1593242207_c7f5b69541$18(Audioplayer_1593242207_c7f5b69541 outer)
    {
    	this.outer = outer;
    }

    @Override
    public final void run()
    {
    	// Closes dialog 3 and, unlike the success path, shows only a toast instead of the info
    	// dialog.
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
