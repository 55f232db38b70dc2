/*
 * Binds each playlist item to a row showing its title, its duration and description, a relative
 * date, a play marker for the current item, and a cache status with progress. The playlist and the
 * cache listing can each be replaced at any time, and each replacement rebinds every row. The row
 * holders find their views by id, so a layout may leave any of them out. Clicks and context menu
 * requests are forwarded to the two listeners with the row's adapter position.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * Layout inflated for each row; any view id that TrackViewHolder looks up but the layout lacks
     * stays null and is skipped when binding.
     */
    private final int itemLayoutRes;
    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }
    public interface ContextMenuListener {
        void onCreateContextMenu2(ContextMenu menu, int position);
    }

    private LayoutInflater inflater;
    private Playlist playlist;
    private CacheListing cache;
    private boolean useHtml;

    public PlaylistAdapter(Context context,
                           ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener,
                           Playlist playlist,
                           CacheListing cache,
                           int itemLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cache = cache;
        this.itemLayoutRes = itemLayoutRes;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    /**
     * Returns null instead of throwing when no playlist is set.
     */
    public Object getItem(int position) {
        if(playlist != null) {
            return playlist.getItem(position);
        }
        return null;
    }

    /**
     * notifyDataSetChanged rebinds all rows, so the markers and status text follow the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(CacheListing cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(playlist != null) {
            return playlist.size();
        }
        return 0;
    }

    /**
     * The id is the position itself, so it identifies a row only until items move.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        TrackViewHolder tvh = ((TrackViewHolder) holder);
        if(playlist == null || tvh == null) {
            return;
        }
        final AudioItem item = playlist.getItem(i);
        if(item != null) {
            if(tvh.title != null) {
                tvh.title.setText(item.title);
            }
            if (tvh.description != null) {
                // A zero or negative duration leaves the time part empty.
                final String time = item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "";
                String desc = "";
                if (item.description != null) {
                    // With useHtml set, markup in the description is parsed by Html.fromHtml and
                    // only its plain text is kept.
                    if (useHtml) {
                        desc = Html.fromHtml(item.description).toString();
                    } else {
                        desc = item.description;
                    }
                }
                // The capacity adds three for the " - " separator, which appears only when both
                // parts are non-empty: time T and description D give "T - D", an empty description
                // gives just T, and an empty time gives just D.
                final StringBuilder sb = new StringBuilder(time.length() + desc.length() + 3);
                sb.append(time);
                if (desc.length() > 0) {
                    if (time.length() > 0) {
                        sb.append(" - ");
                    }
                    sb.append(desc);
                }
                tvh.description.setText(sb);
            }
            if (tvh.playMarker != null) {
                // Only the current row shows a marker: a stop icon when stopped, a pause icon when
                // paused, and a play icon for any other state. Other rows use INVISIBLE rather
                // than GONE, so the row keeps the marker's space.
                if (playlist.isCurrentIndex(i)) {
                    if (playlist.playerState == AudioService.PlayerState.Stopped) {
                        tvh.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                    } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                        tvh.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    } else {
                        tvh.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    }
                    tvh.playMarker.setVisibility(View.VISIBLE);
                } else {
                    tvh.playMarker.setVisibility(View.INVISIBLE);
                }
            }
            if(tvh.dateView != null) {
                tvh.dateView.setText(item.date);
            }
            // A date that parses becomes a relative span measured from now, with minute resolution
            // and abbreviated units; a date that fails to parse, or an empty or null one, keeps
            // its raw text.
            if(tvh.dateView != null && item.date != null && item.date.length() > 0) {
                final Date d = DateParser.parse(item.date);
                Date now = new Date();
                if(d != null) {
                    tvh.dateView.setText(DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                } else {
                    tvh.dateView.setText(item.date);
                }
            }
            // Every branch sets the text, even to an empty string, because RecyclerView reuses
            // holders and a skipped branch would show another row's status.
            if(tvh.statusView != null && cache != null) {
                final CacheItem.CacheState state = cache.getStatus(item.uri);
                if (state == CacheItem.CacheState.PAUSED) {
                    final Context context = tvh.statusView.getContext();
                    // Progress is in milliseconds; ms / 1000 truncates to whole seconds for the
                    // percent, so 90500 becomes 90. With progress but no positive duration, only
                    // the time is shown; with no progress, a paused item shows its state label.
                    final int ms = cache.getProgress(item.uri);
                    if (ms > 0 && item.duration > 0) {
                        tvh.statusView.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatTime(ms), TimeFormatter.formatPercent(ms / 1000, item.duration)));
                    } else if (ms > 0) {
                        tvh.statusView.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatTime(ms)));
                    } else {
                        tvh.statusView.setText(state.getLabel(context));
                    }
                } else if (state == CacheItem.CacheState.STOPPED) {
                    final Context context = tvh.statusView.getContext();
                    // Uses the same text as the paused case, except that a stopped item with no
                    // progress shows nothing.
                    final int ms = cache.getProgress(item.uri);
                    if (ms > 0 && item.duration > 0) {
                        tvh.statusView.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatTime(ms), TimeFormatter.formatPercent(ms / 1000, item.duration)));
                    } else if (ms > 0) {
                        tvh.statusView.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatTime(ms)));
                    } else {
                        tvh.statusView.setText("");
                    }
                } else if (state == CacheItem.CacheState.READY || state == CacheItem.CacheState.ERROR || state == CacheItem.CacheState.CANCELLED) {
                    tvh.statusView.setText("");
                } else {
                    tvh.statusView.setText(state.getLabel(tvh.statusView.getContext()));
                }
            } else if(tvh.statusView != null) {
                tvh.statusView.setText("");
            }
        } else {
            // Only the title and description are set for a null item; the title names the
            // position.
            if(tvh.title != null) {
                tvh.title.setText("Error: item " + i + " is null");
            }
            if(tvh.description != null) {
                tvh.description.setText("");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with attachToRoot set to false lets RecyclerView attach the row itself, while
        // passing the parent still resolves the layout's params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayoutRes, viewGroup, false);
        return new TrackViewHolder(view);
    }

    /**
     * Holds one row's views and forwards its clicks and context menu requests to the adapter's
     * listeners.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder
                                       implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView title = null;
        TextView description = null;
        TextView subtitle = null;
        TextView statusView = null;
        TextView dateView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // findViewById returns null for ids that are absent from the layout, and
            // onBindViewHolder checks for that before each use.
            title = ((TextView) itemView.findViewById(R.id.title));
            description = ((TextView) itemView.findViewById(R.id.description));
            statusView = ((TextView) itemView.findViewById(R.id.status));
            dateView = ((TextView) itemView.findViewById(R.id.date));
            playMarker = ((ImageView) itemView.findViewById(R.id.play_marker));
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION for a row that was removed
            // but not yet laid out, and that value is passed on unchanged. The listener is called
            // without a null check, so it must be supplied.
            final int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Follows the same position rules as onClick; the listener fills the menu for that
            // row.
            final int position = getAdapterPosition();
            contextMenuListener.onCreateContextMenu2(menu, position);
        }
    }
}
