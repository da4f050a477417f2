/*
 * Shows a playlist in a RecyclerView: each row is inflated from the layout passed in and bound to
 * the title and description of the track at its position. Taps and context-menu requests go back
 * to the two listeners as adapter positions. The playlist may be null or replaced at any time
 * through setPlaylist. Every lookup goes through getItem, which yields null rather than failing
 * when there is no playlist or the index is rejected.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track. A tap and a context-menu request
 * are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onItemSelected(int position);
    }

    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null is allowed: the list then has no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // The playlist's own isValidIndex decides the range, so a position that no longer fits
        // yields null instead of a failed lookup.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take its layout params from it
        // while the RecyclerView does the attaching.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets empty text, so a recycled row never keeps the previous track's words.
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // The row layout must contain row_title and row_description; otherwise these fields
            // are null and binding throws.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back when the row has been removed or the data changed before the
            // next layout; such clicks are dropped rather than reported with a stale index.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.populateContextMenu(menu, position);
            }
        }
    }
}
