package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a podcast screen. Every row is bound from the current playlist and cache on
 * each bind, so notifyDataSetChanged() is all a screen calls after a change.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder> {

    /**
     * Told of a tap on a row; the position is the playlist index, or RecyclerView.NO_POSITION.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * Fills the long-press menu of a row; the selection comes back through onContextItemSelected.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    private CacheSnapshot cache;

    public PodcastListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Keeps the instance (the service updates its state and index), or null for no rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while the cache service is unbound: rows then show no cache state.
     */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The item of a row, or null when there is no such row.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null ? 0 : playlist.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false);
        return new ViewHolder(view, clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean isCurrent = (item != null && playlist.isCurrentIndex(position));
        holder.itemView.setActivated(isCurrent);

        if (item == null) {
            setText(holder.titleText, null);
            setText(holder.dateText, null);
            setText(holder.descriptionText, null);
            setText(holder.statusText, null);
            setVisibility(holder.downloadProgress, View.GONE);
            setVisibility(holder.timeText, View.INVISIBLE);
            setVisibility(holder.playingIndicator, View.GONE);
            return;
        }

        if (holder.titleText != null) {
            holder.titleText.setText(TextUtils.isEmpty(item.title)
                    ? context.getString(R.string.track_has_no_title) : item.title);
        }
        setText(holder.dateText, formatDate(item.date));
        setText(holder.descriptionText, item.description);

        CacheItem.CacheStatus status = (cache == null ? CacheItem.CacheStatus.NONE : cache.getStatus(item.uri));
        int resumeIndex = (cache == null ? -1 : cache.getIndex(item.uri));
        AudioService.PlaybackState state = playlist.state;
        boolean isPlaying = isCurrent
                && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
        boolean isPaused = isCurrent && state == AudioService.PlaybackState.Paused;

        // Idle states show nothing, unless this row is the one the player holds.
        if (status == null || status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.STOPPED
                || status == CacheItem.CacheStatus.READY) {
            status = (isPlaying ? CacheItem.CacheStatus.PLAYING : isPaused ? CacheItem.CacheStatus.PAUSED : null);
        }
        setText(holder.statusText, status == null ? null : status.getLabel(context));
        setVisibility(holder.downloadProgress,
                status == CacheItem.CacheStatus.DOWNLOADING ? View.VISIBLE : View.GONE);

        if (holder.timeText != null) {
            if (resumeIndex > 0) {
                holder.timeText.setText(TimeFormatter.formatMillis(resumeIndex));
                holder.timeText.setVisibility(View.VISIBLE);
            } else {
                holder.timeText.setVisibility(View.INVISIBLE);
            }
        }

        if (holder.playingIndicator != null) {
            if (isPlaying || isPaused) {
                holder.playingIndicator.setImageResource(
                        isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
                holder.playingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.playingIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A relative date ("3 days ago"), the raw text when it does not parse, or null when there is none.
     */
    private static CharSequence formatDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Date date = DateParser.parse(text);
        if (date == null) {
            return text;
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * One row. Every view is optional, so a row layout may leave any of them out.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleText;
        final TextView dateText;
        final TextView descriptionText;
        final TextView statusText;
        final TextView timeText;
        final ProgressBar downloadProgress;
        final ImageView playingIndicator;
        private final EpisodeClickListener clickListener;
        private final ContextMenuListener menuListener;

        ViewHolder(View itemView, EpisodeClickListener clickListener, ContextMenuListener menuListener) {
            super(itemView);
            this.clickListener = clickListener;
            this.menuListener = menuListener;
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            timeText = (TextView) itemView.findViewById(R.id.time_text);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            playingIndicator = (ImageView) itemView.findViewById(R.id.playing_indicator);
            itemView.setOnClickListener(this);
            // No screen registers the list for context menus, so each row sets its own.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onEpisodeClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
