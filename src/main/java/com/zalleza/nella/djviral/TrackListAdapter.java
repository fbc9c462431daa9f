package com.zalleza.nella.djviral;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a playlist's tracks: a row shows the title, and a tap on it, on "Track info" or on
 * "Download" goes to the listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface TrackListener {
        void onPlay(AudioItem item);

        void onTrackInfo(AudioItem item);

        void onDownload(AudioItem item);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View trackInfo;
        final View download;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            trackInfo = itemView.findViewById(R.id.track_info);
            download = itemView.findViewById(R.id.track_download);
        }
    }

    private final TrackListener listener;
    /**
     * Empty until setTracks, so the list shows nothing at first.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    /**
     * Shows the tracks in the given view, in a column grid.
     */
    public TrackListAdapter(RecyclerView view, TrackListener listener) {
        this.listener = listener;
        view.setLayoutManager(new ColumnGridLayoutManager(view.getContext(), 1));
        view.setAdapter(this);
    }

    public void setTracks(List<AudioItem> tracks) {
        // The list is kept, not copied. Later changes to it show only after another setTracks or
        // notify call. It must not be null.
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        holder.title.setText(item.title);
        // Handlers are set on every bind because holders are recycled. Capturing the item rather
        // than the position ties a tap to the track that was bound.
        holder.itemView.setOnClickListener(view -> listener.onPlay(item));
        holder.trackInfo.setOnClickListener(view -> listener.onTrackInfo(item));
        holder.download.setOnClickListener(view -> listener.onDownload(item));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
