/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist held in a field,
 * onCreateViewHolder inflates the caller's row layout into a RowHolder, and onBindViewHolder fills
 * that holder for each position. Replacing the playlist through setPlaylist redraws every row.
 * Taps and context-menu requests are passed on as adapter positions to the two listeners given at
 * construction.
 */
package com.evvotia.md;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, a playing or paused mark.
 * A tap goes to {@link ItemClickListener}, a long press opens the row's context menu through
 * {@link ItemContextListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row, as getAdapterPosition reports it at click
     * time.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the row's context menu is being built, so the implementer can add menu items
     * for that position.
     */
    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0, so the list
     * shows no rows. It is not final because setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes all rows, because nothing records which items differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Falls back to the URI when the title is null or empty, so a row always shows some text.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE lets the row close up when there is no description.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        AudioService.PlaybackState state = playlist.playbackState;
        // The mark appears only on the current track and only while playback is not Stopped.
        // Paused shows the pause icon and any other state shows the play icon.
        if (position == playlist.getCurrentIndex() && state != AudioService.PlaybackState.Stopped) {
            holder.mark.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.pause : R.drawable.play);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so titles stay aligned across rows. It also clears
            // a mark left over on a recycled holder.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up its three views once per inflated row and registers itself as the row's click and
     * context-menu listener, so a recycled row keeps both.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView mark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            mark = (ImageView) row.findViewById(R.id.playing_mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
