/*
 * Binds rows to the Playlist it holds a reference to, so after any change callers must call
 * setPlaylist, setCacheControl or a notify method to redraw. Each row reads its track by position,
 * asks the cache control for that URL's status, and is marked activated when it is the playlist's
 * current index. Taps and long presses go to the two listeners with the row's adapter position.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per track with its title and cache status; the playlist's current
 * track is shown activated. A tap opens the episode, a long press shows its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistClickListener {
        void openEpisode(int position);
    }

    public interface PlaylistItemListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistClickListener clickListener;
    private final PlaylistItemListener itemListener;
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    public PlaylistAdapter(Context context, PlaylistClickListener clickListener, PlaylistItemListener itemListener,
                           Playlist playlist, AudioCacheControl cacheControl) {
        this.context = context;
        this.clickListener = clickListener;
        this.itemListener = itemListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
    }

    /**
     * Null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any track, the current index or the size may differ.
        notifyDataSetChanged();
    }

    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.podcast_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        // The status stays blank without a cache control, for an uncached track (NONE), and when
        // getStatus answers null.
        String status = "";
        if (item != null && cacheControl != null) {
            CacheItem.CacheStatus cacheStatus = cacheControl.getStatus(item.url);
            if (cacheStatus != null && cacheStatus != CacheItem.CacheStatus.NONE) {
                status = cacheStatus.getLabel(context);
            }
        }
        holder.statusView.setText(status);
        // playlist is non-null here, because a null playlist gives zero rows and so no bind.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_text);
            statusView = itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that have moved since they were
            // bound.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs on a long press; the listener adds the menu items for that row's position.
            itemListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
