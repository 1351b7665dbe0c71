/*
 * Binds the cache service while attached to a RecyclerView and redraws every row once it connects,
 * so a row's state label comes from the cache when it is bound and from an empty cache item before
 * that. Each bind reads the track and the current index from the playlist; setPlaylist swaps the
 * playlist and redraws. Taps and context menus pass the row's adapter position to the page's two
 * listeners, and for menus addCacheEntries adds its entries before the page's listener runs.
 */
package com.mivorio.dev794332.app945861;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold, each with its download or playing state.
 * A row's context menu gets the cache and playback entries that apply to it (groups 11 to 19,
 * which the page handles), then the page's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the tapped row, read at the moment of the tap.
     */
    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Called after the cache and playback entries are already in the menu, so the page's own
     * entries follow them.
     */
    public interface ContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; the layout must hold views with the ids row_title and row_state.
     */
    private final int rowLayout;
    /** A row's state labels, by CacheItem.CacheItemState order. */
    private final String[] states;
    private Playlist playlist;
    /** The cache, for the rows' download states, while the adapter is shown. */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's weak reference yields the service instance; redrawing all rows replaces
            // the labels drawn from empty cache items before the connection.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.states = context.getResources().getStringArray(R.array.cache_item_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // BIND_AUTO_CREATE starts the cache service if needed; cache stays null until the
        // connection callback fires, so early binds use empty cache items.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        context.unbindService(cacheConnection);
        // Cleared here as well because unbinding on purpose does not call onServiceDisconnected.
        cache = null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured when the holder is made, because
                // the holder is reused for other rows.
                clickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Read when the menu opens for the same reason as the tap, so the entries and
                // their item ids match the row shown now.
                int position = holder.getAdapterPosition();
                addCacheEntries(menu, position);
                menuListener.onBuildContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getTrack(position);
        holder.title.setText(item.title);
        // Only the row at the playlist's current index is bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        CacheItem cached = cacheItem(item);
        // The labels array needs an entry for every state ordinal, or this index goes out of
        // range.
        String state = states[cached.state.ordinal()];
        // A kept file whose state label is empty shows the DOWNLOADED label instead; an uncached
        // track keeps its state's label as it is.
        holder.state.setText(cached.cached && state.isEmpty() ? states[CacheItem.CacheItemState.DOWNLOADED.ordinal()] : state);
    }

    private CacheItem cacheItem(AudioItem item) {
        // Until the service connects, every track gets CacheItem.empty().
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Download entries for a remote file not kept yet, cancel while it downloads, play entries
     * for another row, pause, stop and rewind for the track playing, delete for a kept file.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        // No cache entries for a missing playlist or track, but the page's listener is still
        // called afterwards.
        AudioItem item = playlist != null ? playlist.getTrack(position) : null;
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        CacheItem.CacheItemState state = cached.state;
        // QUEUED counts as downloading for cancel, and STREAMING counts as playing for pause and
        // stop, while rewind below takes only PLAYING and PAUSED.
        boolean downloading = state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING;
        boolean playing = state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING;
        boolean current = playlist.isCurrentIndex(position);
        // Download entries need a remote file that is not a live stream, not kept and not already
        // queued or downloading.
        if (item.isRemote() && !item.trackType.isLiveStream() && !cached.cached && !downloading) {
            // Group ids tell the page which action was picked and item ids carry the row position;
            // for example a non-current row 3, while another track is current, gets groups 14 and
            // 15, both with id 3.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!current) {
            menu.add(14, position, 0, R.string.audio_context_menu_play_now);
            // Play next needs a current track to follow, so with current index -1 only play now is
            // offered.
            if (playlist.getCurrentIndex() != -1) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_next);
            }
        }
        // For the current row, PLAYING gives pause, stop and rewind, STREAMING gives pause and
        // stop, and PAUSED gives stop and rewind.
        if (current && playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && (playing || state == CacheItem.CacheItemState.PAUSED)) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current && (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.PAUSED)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
