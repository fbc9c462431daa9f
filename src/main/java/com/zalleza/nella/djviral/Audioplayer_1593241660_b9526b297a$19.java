package com.zalleza.nella.djviral;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that the track info could not be obtained, without opening
 * the info dialog.
 */
final class Audioplayer_1593241660_b9526b297a$19 implements Runnable {
	final Audioplayer_1593241660_b9526b297a activity;

	Audioplayer_1593241660_b9526b297a$19(Audioplayer_1593241660_b9526b297a activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
