/*
 * Launches the player activity under Robolectric and runs the services it started. It then lays
 * out the track grid and checks that its visible titles equal track_titles in order and that it
 * uses ColumnGridLayoutManager.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its launcher does and prints the track titles that the grid shows:
 * mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherShowsThePlaylistInTheGrid() throws Exception {
        Host.resetBroadcasts();
        Host.bindAudioCache();
        Audioplayer_1578456099_b7a4f4912d_861e99a68c player =
                Robolectric.buildActivity(Audioplayer_1578456099_b7a4f4912d_861e99a68c.class).setup().get();
        Host.runStartedServices();
        RecyclerView grid = player.findViewById(R.id.track_grid);
        grid.measure(0, 0);
        // A zero spec is UNSPECIFIED with size 0; the explicit 1080 by 1920 layout makes the grid
        // create child views, and only those attached children are read below.
        grid.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        System.out.println("Grid: " + titles);
        // Equal lists require every title to have been laid out as a child, in array order.
        assertEquals(Arrays.asList(player.getResources().getStringArray(R.array.track_titles)), titles);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
    }
}
