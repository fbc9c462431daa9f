package com.zalleza.nella.djviral;

/**
 * Fallback that shows the track info dialog with only the title and path, all tag fields left
 * empty.
 */
final class Audioplayer_1593241660_b9526b297a$18 implements Runnable {
    final Audioplayer_1593241660_b9526b297a activity;
    final AudioItem audioItem;

    Audioplayer_1593241660_b9526b297a$18(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audioplayer_1593241660_b9526b297a.cancelTrackInfoTimeout(this.activity);
        Audioplayer_1593241660_b9526b297a.stopTrackInfoLookup(this.activity);
        this.activity.dialogTitle = this.audioItem.title;
        this.activity.dialogArtist = "";
        this.activity.dialogAlbum = "";
        this.activity.dialogGenre = "";
        this.activity.dialogComment = "";
        this.activity.dialogPath = this.audioItem.path;
        Audioplayer_1593241660_b9526b297a.dropTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
