package com.zalleza.nella.djviral;

public interface TrackInfoCallback {
    /**
     * Called on the main thread, from Lookup.onPostExecute.
     */
    void onTrackInfo(TrackInfo info);
}
