/*
 * Shows a Playlist's items as RecyclerView rows, with the current index on a highlighted
 * background. getItem and getItemCount treat a null playlist as empty, and setPlaylist swaps the
 * list and redraws every row. Each RowHolder sends its clicks to the click listener. On a long
 * press it first lets the context-menu listener fill the menu, then adds the row's own actions.
 * Each action's group id names the action and its item id is the row's position.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked. A click on a row and a
 * long press for its context menu go to the screen, and the menu gets the row's playback and
 * download actions (groups 11 to 19, item id = row position).
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface RowClickListener {
        void onRowClicked(int position);
    }

    interface RowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener menuListener;
    private final int rowLayout;
    private final int currentRowColor;
    /**
     * Nullable, and not final so that setPlaylist can replace it; every read goes through a null
     * check except in binding and the menu, which run only for existing rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, RowClickListener clickListener, RowContextMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Resolved once, so a later change to the theme colour needs a new adapter.
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row_background);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, because the new list may differ anywhere.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Both branches are needed because holders are recycled: a row that was once current would
        // otherwise keep the highlight when it is bound to another item.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentRowColor : Color.TRANSPARENT);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // This can be RecyclerView.NO_POSITION (-1) when the row is being removed or is
            // awaiting layout, and it is passed on unchanged.
            clickListener.onRowClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's listener runs before the null check, so it can add its own items even
            // for a position that has no item.
            menuListener.onCreateRowContextMenu(menu, position);
            AudioItem item = getItem(position);
            // There is no item when there is no playlist; the menu then keeps only what the
            // listener added.
            if (item == null) {
                return;
            }
            // For a long press on row 3 while it is current, the menu gets play (14,3), pause
            // (16,3), stop (17,3) and reset progress (18,3). A handler reads the action from the
            // group and the row from the item id.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
            // The download, cancel and delete-cached actions (11, 12, 13, 19) appear only for
            // items that can be cached.
            if (item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }
}
