/*
 * Tests PlaylistAdapter, TimeFormatter and BlinkController on their own, without a screen or a
 * service. The adapter is given a playlist built from the resource arrays and two listeners that
 * log their calls; it is then laid out in a RecyclerView, and the test checks row text and the
 * logged calls. The other two tests check time formatting and that blinking stops, using the main
 * looper's simulated clock.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsThePlaylistAndReportsTapsAndContextMenus() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Playlist playlist = new Playlist.PlaylistBuilder(activity)
                .addTracks(activity, R.array.Audio307953_track_files, R.array.Audio307953_track_titles,
                        R.array.Audio307953_track_descriptions, R.array.Audio307953_track_types)
                .build();
        String[] titles = activity.getResources().getStringArray(R.array.Audio307953_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio307953_track_descriptions);
        final List<String> calls = new ArrayList<String>();
        // The listeners record "tap" and "menu" with the position, so a single list shows both
        // kinds of call and their order.
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.TrackClickListener() {
                    @Override
                    public void onItemSelected(int position) {
                        calls.add("tap " + position);
                    }
                },
                new PlaylistAdapter.TrackMenuListener() {
                    @Override
                    public void populateContextMenu(ContextMenu menu, int position) {
                        calls.add("menu " + position);
                    }
                },
                playlist, R.layout.audio_list_row_audio307953);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A RecyclerView creates and binds rows only after measure and layout. An 800-pixel height
        // is enough for all the rows to exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(titles.length, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals(titles[1], ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(descriptions[1], ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertEquals(titles[0], adapter.getItem(0).title);

        second.performClick();
        // A long click builds the row's context menu, which calls populateContextMenu with the
        // same position.
        second.performLongClick();
        assertEquals("[tap 1, menu 1]", calls.toString());
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are cut down to whole seconds: 65999 ms is 65 s, shown as "1:05". Minutes
        // do not roll over into hours, so 3660000 ms is shown as "61:00".
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("61:00", TimeFormatter.format(3660000));
    }

    @Test
    public void blinkRepeatsUntilStopped() {
        final int[] runs = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blinker.start();
        // The blinker runs its task again and again on the main looper, so 2 simulated seconds
        // give at least two runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        int blinks = runs[0];
        assertTrue(blinks >= 2);
        blinker.stop();
        // After stop, another 2 seconds must not add any runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(blinks, runs[0]);
    }
}
