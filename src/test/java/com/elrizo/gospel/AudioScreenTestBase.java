/*
 * Sets up one audio screen per test and drives it the way a device would. setUp starts the media
 * host and registers a 5 s track for each source the screen can play. It then creates
 * AudioService, routes the screen's bind to that instance, creates the playlist manager if the
 * screen has one, and opens the screen from the start screen. While a test taps, run() hands every
 * service start the screen made to AudioService or to the manager, then idles the main looper;
 * await() repeats that until a condition holds. The two tests here run for every subclass.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrizo.gospel.host.MediaHost;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of the audio screens share: the media host on localhost:8765, AudioService bound as on a device,
 * media info for the tracks, the screen opened from its entry on the start screen, and the helpers that drive it as a
 * user would. A screen with an expandable list also gets its playlist manager, which runs the intents the screen
 * sends, one after another as on a device.
 */
public abstract class AudioScreenTestBase<A extends AndromoActivity> {
    static final String ONE = "http://localhost:8765/audio/one.wav";
    static final String TWO = "http://localhost:8765/audio/two.wav";
    /**
     * Platform line separator. The dialogs join their lines with it, so expected texts are built
     * with it too.
     */
    static final String EOL = System.getProperty("line.separator");
    private final Class<A> screenClass;
    private final int position;
    /**
     * Set only for fixed-list screens, while managerClass and status are set only for expandable
     * ones and are null otherwise. setUp, open and run test these fields to choose their path.
     */
    private final String asset;
    private final Class<? extends Service> managerClass;
    private final Function<ContextWrapper, PlaylistStatus> status;
    protected Application app;
    protected MediaHost host;
    protected ServiceController<AudioService> player;
    /**
     * Null for fixed-list screens; destroyed in tearDown.
     */
    private ServiceController<? extends Service> manager;
    /** The actions (without their prefix) of the intents handed to the playlist manager, in order. */
    protected final List<String> managerActions = new ArrayList<String>();
    /** The class names of the services the screen started other than AudioService and its playlist manager. */
    protected final List<String> otherServices = new ArrayList<String>();
    protected ActivityController<A> controller;
    protected A screen;

    /** For a screen with a fixed list, the entry at position on the start screen, whose first track is the asset. */
    protected AudioScreenTestBase(Class<A> screenClass, int position, String asset) {
        this(screenClass, position, asset, null, null);
    }

    /**
     * For a screen whose playlist manager expands its list, the entry at position on the start screen; status tells
     * the manager's playlist status.
     */
    protected AudioScreenTestBase(Class<A> screenClass, int position, Class<? extends Service> managerClass,
            Function<ContextWrapper, PlaylistStatus> status) {
        this(screenClass, position, null, managerClass, status);
    }

    private AudioScreenTestBase(Class<A> screenClass, int position, String asset, Class<? extends Service> managerClass,
            Function<ContextWrapper, PlaylistStatus> status) {
        this.screenClass = screenClass;
        this.position = position;
        this.asset = asset;
        this.managerClass = managerClass;
        this.status = status;
    }

    @Before
    public void setUp() throws IOException, InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // A new host is started for each test and stopped in tearDown; 8765 is the port the track
        // URLs name.
        host = MediaHost.start(8765, new File("stubs/host/media"));
        if (asset != null) {
            // Maps an asset's descriptor to a key built from its offset, so the source registered
            // here and the one the player builds from the same asset compare equal.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor afd = app.getAssets().openFd(asset);
            media(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
            afd.close();
        }
        media(DataSource.toDataSource(ONE));
        media(DataSource.toDataSource(TWO));
        // The stream URL is registered as well, so every kind of track on a screen can prepare.
        media(DataSource.toDataSource("http://localhost:8765/stream"));
        Intent bind = new Intent("com.elrizo.gospel.audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create();
        // The screen's bindService then receives this instance's binder, so the screen and the
        // test use one AudioService. This has to be in place before open().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(bind));
        if (managerClass != null) {
            manager = Robolectric.buildService(managerClass).create();
        }
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // its receivers go before the services do
        host.stop();
        player.destroy();
        if (manager != null) {
            manager.destroy();
        }
        // Undoes the descriptor transform set in setUp so the next test starts without it.
        DataSource.reset();
    }

    /** Registers a 5 s track for source with the media player; the returned info can schedule errors. */
    static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        // 5000 is the track's length in ms, and 100 is the delay in ms before it reports prepared.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 100);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /**
     * Taps the screen's entry on the start screen and opens what it starts; a screen with a playlist manager is waited
     * for until its list is shown and saved.
     */
    protected A open() throws InterruptedException {
        // The start screen is built fresh and its entry clicked. The intent it started, with any
        // extras it added, then builds the screen under test.
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        ((ListView) start.findViewById(android.R.id.list)).performItemClick(null, position, position);
        controller = Robolectric.buildActivity(screenClass, shadowOf(start).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        if (managerClass != null) {
            // For a manager-driven list, this waits until the recycler shows three rows and the
            // manager reports its playlist SAVED. Each poll runs the service starts made in
            // between.
            await(() -> ((RecyclerView) view(R.id.recycler)).getAdapter() != null
                    && ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 3);
            await(() -> status.apply(screen) == PlaylistStatus.SAVED);
        }
        // Lets 100 ms pass so that starts queued during opening are delivered before the test
        // begins.
        run(100);
        return screen;
    }

    /**
     * Hands the intents the screen started to AudioService and to the playlist manager (whose worker runs them in
     * order), notes any other service, then lets ms pass on the main looper.
     */
    protected void run(long ms) {
        // Drains every recorded service start, oldest first. AudioService runs each one with start
        // id 1. The manager gets start ids 1, 2, 3… matching managerActions' size, and each action
        // is noted without its prefix, so com.elrizo.gospel.Audio307954.PlaylistManager.action.X
        // is noted as X. Any other service is only named in otherServices.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                player.withIntent(i).startCommand(0, 1);
            } else if (managerClass != null && managerClass.getName().equals(name)) {
                managerActions.add(i.getAction().substring((screenClass.getName() + ".PlaylistManager.action.").length()));
                manager.withIntent(i).startCommand(0, managerActions.size());
            } else {
                otherServices.add(name);
            }
        }
        // Advances the main looper's clock by ms, running whatever falls due; run(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the screen's work until condition holds; fails after 10 s. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then runs pending work and sleeps 20 ms between polls so
        // worker threads can progress. It fails once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            run(0);
        }
    }

    protected View view(int id) {
        return screen.findViewById(id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text the screen shows in view id. */
    protected String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected View row(int i) {
        // The item view of the row bound at adapter position i.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The menu of the screen's toolbar, the first child of its content column. */
    protected Menu menu() {
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((Toolbar) column.getChildAt(0)).getMenu();
    }

    protected void click(int id) {
        view(id).performClick();
        // Each tap is followed by run(200), so the intents it caused reach the services and 200 ms
        // pass.
        run(200);
    }

    protected void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        run(200);
    }

    /** Long-presses row i and picks entry n of its context menu (0 = track info, 1 = share). */
    protected void contextItem(int i, int n) {
        row(i).performLongClick();
        // The context menu is the latest alert dialog, so item n is clicked there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
    }

    /** Asks for row i's track info; the progress dialog shows, then closes when the answer arrives, which it returns. */
    protected Dialog trackInfo(int i) throws InterruptedException {
        contextItem(i, 0);
        // Right after the choice, the progress dialog is the latest one. The wait ends when a
        // newer dialog appears, and by then the progress dialog must be closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The titles the rows show or, with list, those of the list behind them, in its order. */
    private List<String> titles(boolean list) {
        // With list true the titles come from the adapter's items; otherwise they come from the
        // text each row shows. Comparing the two checks that the rows follow the list order.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(list ? adapter.getItem(i).title : text(row(i), R.id.row_title));
        }
        return titles;
    }

    /** The text of the share intent the screen started last. */
    protected String sent() {
        // getNextStartedActivity removes what it returns, so each call reads the next started
        // activity.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachThePlayerAndAreRestored() throws InterruptedException {
        AudioService service = player.get();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // The shuffle indicator's filter while the mode is off, kept to compare against later.
        Object off = shuffle.getColorFilter();
        List<String> unshuffled = titles(false);

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Object on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        // Shuffled again until the order has changed; the rows then show the new order, which taps and next/prev follow.
        while (titles(true).equals(unshuffled)) {
            menuItem(R.id.shuffle_mode_on);
        }
        List<String> shown = titles(false);
        // Tapping each row in shown order makes its track current. With three rows the loop ends
        // on row 2, so prev moves to shown row 1 and next back to row 2.
        for (int i = 0; i < shown.size(); i++) {
            row(i).performClick();
            run(200);
            assertEquals(shown.get(i), service.getCurrentItem().title);
        }
        click(R.id.prev);
        assertEquals(shown.get(1), service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(shown.get(2), service.getCurrentItem().title);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Repeat on is drawn with the same filter as shuffle on.
        assertEquals(on, repeat.getColorFilter());

        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        // The screen is closed and reopened while AudioService lives on. The menu checks and
        // indicators must therefore come back from the modes the service kept.
        controller.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(on, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void upReturnsToTheStartScreen() {
        // The home item must start the start screen and finish this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
