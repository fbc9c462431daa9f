package com.zalleza.nella.djviral;

/**
 * Fills the track info dialog fields from the lookup result and then shows dialog 2 after closing
 * dialog 3.
 */
final class Audioplayer_1593241660_b9526b297a$17 implements TrackInfoCallback {
	final Audioplayer_1593241660_b9526b297a activity;
	final AudioItem audioItem;

	Audioplayer_1593241660_b9526b297a$17(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audioplayer_1593241660_b9526b297a.cancelTrackInfoTimeout(this.activity);
		this.activity.dialogTitle = this.audioItem.title;
		// A null result leaves artist, album and genre empty instead of keeping the previous
		// track's values.
		if(info != null) {
			this.activity.dialogArtist = info.artist;
			this.activity.dialogAlbum = info.album;
			this.activity.dialogGenre = info.genre;
		}
		else {
			this.activity.dialogArtist = "";
			this.activity.dialogAlbum = "";
			this.activity.dialogGenre = "";
		}

		this.activity.dialogComment = "";
		this.activity.dialogPath = this.audioItem.path;
		Audioplayer_1593241660_b9526b297a.dropTrackInfoDialog(this.activity);
		this.activity.showingTrackInfo = true;
		Audioplayer_1593241660_b9526b297a.stopTrackInfoLookup(this.activity);
		this.activity.showDialog(2);
	}
}
