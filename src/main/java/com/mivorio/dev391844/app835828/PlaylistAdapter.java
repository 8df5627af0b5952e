/*
 * Binds each track of a Playlist to a row showing its title (or its cache key when untitled), its
 * description and a cache-state label, and marks the row at the cursor. Taps and context-menu
 * requests go to optional callbacks with the row's adapter position at that moment. setPlaylist
 * replaces the whole list; with no list, the adapter shows zero rows.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist in a RecyclerView, one row (the given layout, with the TextViews R.id.title and
 * R.id.description, and R.id.cache_state for the track's cache state) per track. A tap goes to the ItemClickListener, a long press opens the context
 * menu through the ContextMenuCreator; the current track's row is activated and its title bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * Labels indexed by a cache state's ordinal, so R.array.cache_states must list them in the
     * order of that enum's constants.
     */
    private final String[] cacheStates;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    /** Shows another list (the screens call no notifyDataSetChanged after it). */
    public void setPlaylist(Playlist playlist) {
        // Rows read the cursor only when they are bound, so after moving a list's cursor the
        // caller must also notify for the marked row to follow.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks are optional; a null one makes the event do nothing.
                if (clickListener != null)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuCreator != null)
                    menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Skips binding for an invalid position or a missing list.
        if (item == null)
            return;
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // An untitled track shows its cache key instead.
        holder.title.setText(item.title.isEmpty() ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The cache map is looked up on every bind, so a rebind shows the current cache state.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // When no cache map is available, the state of CacheItem.empty() is shown.
        holder.cacheState.setText(cacheStates[(cache != null ? cache.getItem(item.uri) : CacheItem.empty()).state.ordinal()]);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            cacheState = row.findViewById(R.id.cache_state);
        }
    }
}
