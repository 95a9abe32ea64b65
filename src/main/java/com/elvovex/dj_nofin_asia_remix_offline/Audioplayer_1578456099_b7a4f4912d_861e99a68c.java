package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a grid, and a track's info when it is tapped.
 */
public class Audioplayer_1578456099_b7a4f4912d_861e99a68c extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_ID = "dj_nofin_asia_remix";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000L;

    // Set by the track callbacks; dialog 2 shows them.
    String pendingPath;
    String trackName;
    String artist;
    String album;
    String genre;
    String comment;
    String trackPath;
    boolean infoReady;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private Runnable timeout;
    private Downloader downloader;
    private TextView trackDisplay;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // no saved playlist yet: expand one from the resources and save it
                PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        PLAYLIST_ID, getString(R.string.app_name)).build());
                Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, context, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                adapter.tracks = PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackDisplay = findViewById(R.id.track_display);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        downloader = new Downloader(this);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    /**
     * Shows the progress dialog, then loads the item's file to read its tags; the time-out shows
     * what is known without them.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        timeout = new TrackInfoUpdater(this, item);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        downloader.load(item, new TrackLoadCallback(this, item));
    }

    void handleLoadResult(final AudioItem item, final LoadResult result) {
        if (!result.isLoaded()) {
            cancelPendingLoad();
            handler.post(new TrackInfoErrorReporter(this));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info = TrackInfo.read(result.path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new TrackInfoCallback(Audioplayer_1578456099_b7a4f4912d_861e99a68c.this, item)
                                .onTrackInfo(info);
                    }
                });
            }
        }).start();
    }

    void cancelPendingLoad() {
        handler.removeCallbacks(timeout);
        if (pendingPath != null) {
            downloader.cancel(pendingPath);
        }
        pendingPath = null;
    }

    void refreshTrackDisplay() {
        trackDisplay.setText(getString(R.string.track_display, trackName, artist));
    }

    void resetTrackInfo() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2 && infoReady) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(
                    R.string.track_info, trackName, artist, album, genre, comment, trackPath))
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    infoReady = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.name);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
