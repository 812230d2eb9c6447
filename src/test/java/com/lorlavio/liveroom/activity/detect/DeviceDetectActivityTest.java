/*
 * Robolectric tests of the device check that the live room opens before joining. It has a welcome
 * page, then network, camera, microphone and voice steps and a result page held in a ViewFlipper,
 * plus tab icons whose text colour marks pass or fail. Each test opens the check through
 * LiveRoom.joinRoom and taps through pages while advancing the main looper by fixed times. It then
 * reads the page index, icon colours and view state. The media provider records which of three
 * sounds was played, and the join callback counts how often the room join goes ahead.
 */
package com.lorlavio.liveroom.activity.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.kongzue.dialogx.DialogX;
import com.lorlavio.liveroom.LiveRoom;
import com.lorlavio.liveroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetectActivityTest {

    /**
     * SOUNDS and OPTIONS share one order, so the option at index played is the one that matches
     * the sound just played.
     */
    private static final int[] SOUNDS = {R.raw.dog, R.raw.bird, R.raw.music};
    private static final int[] OPTIONS = {R.id.llDog, R.id.llBird, R.id.llMusic};
    /**
     * Opaque ARGB text colours that a tab icon takes for a passed or failed step.
     */
    private static final int OK = 0xff1e9e5a;
    private static final int FAILED = 0xffd93025;
    /**
     * One pair per flipper page in order, from network at 0 to voice at 3: the page layout and the
     * button that moves forward from it.
     */
    private static final int[][] NEXT = {{R.id.networkLayout, R.id.pass}, {R.id.cameraLayout, R.id.pass},
            {R.id.microphoneLayout, R.id.pass}, {R.id.voiceLayout, R.id.nextStep}};

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceDetectActivity activity;
    /**
     * Counts calls of the join callback, that is, joins that went ahead after the check.
     */
    private int joins;
    /**
     * Stays -1 until a player is given one of the three sound resources.
     */
    private int played = -1;

    @Before
    public void setUp() {
        DialogX.init(app);
        // Camera and microphone are granted up front, so those steps pass unless a test denies
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Called whenever a MediaPlayer is given a source. The source is compared with each raw
        // sound's resource URI to record its index, and every source reports a length of 1000 ms
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int i = 0; i < 3; i++) {
                if (source.equals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + SOUNDS[i])))) {
                    played = i;
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Opens the check as the live room does before joining. */
    private void open() {
        // Here joinRoom starts the check rather than joining, and the intent it started builds the
        // activity under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LiveRoom.getInstance().joinRoom(host, () -> joins++);
        activity = Robolectric.buildActivity(DeviceDetectActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private View view(int page, int id) {
        // Searches within one page's layout, since ids such as pass, lastStep and title repeat
        // across pages.
        return activity.findViewById(page).findViewById(id);
    }

    private void tap(int page, int id) {
        // Waiting 600 ms first keeps each tap clear of the half-second repeat guard, and idling
        // after the click lets its effects run.
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        view(page, id).performClick();
        idleMainLooper();
    }

    /** Starts the check and walks from the network step to step (the network passes). */
    private void startAndGoTo(int step) {
        tap(R.id.welcomeLayout, R.id.start);
        // One second lets the network step reach 100% before the walk starts.
        idleMainLooper(1, TimeUnit.SECONDS);
        for (int[] next : NEXT) {
            // Taps forward only while below the wanted page. For step 2 it passes network (0 to 1)
            // and camera (1 to 2), then stops.
            if (page() < step) {
                tap(next[0], next[1]);
            }
        }
    }

    private int page() {
        return ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild();
    }

    private int icon(int id) {
        // A tab's state is read from its text colour, which is compared with OK and FAILED.
        return ((TextView) view(R.id.progressLayout, id)).getCurrentTextColor();
    }

    private int top(int page, int id) {
        int[] at = new int[2];
        view(page, id).getLocationInWindow(at);
        return at[1];
    }

    /** The clickable words shown outside the tabs. */
    private static void buttons(View view, List<TextView> found) {
        // A clickable, shown TextView is collected without looking inside it; other groups are
        // searched, except the tab bar.
        if (view instanceof TextView && view.isClickable() && view.isShown()) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup && view.getId() != R.id.progressLayout) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Legacy graphics measure a word at one pixel a letter, so each button first asks, as its least
     * width, for what the word needs in Roboto at its text size, as on a device.
     */
    private void assertWordsFit(Font roboto) {
        View root = activity.findViewById(android.R.id.content);
        List<TextView> found = new ArrayList<>();
        buttons(root, found);
        for (TextView button : found) {
            // Width of the label in Roboto at the button's text size, measured antialiased with
            // fractional metrics; the minimum adds the total left and right padding.
            double word = roboto.deriveFont(button.getTextSize()).getStringBounds(button.getText().toString(),
                    new FontRenderContext(null, true, true)).getWidth();
            button.setMinWidth((int) Math.ceil(word) + button.getTotalPaddingLeft() + button.getTotalPaddingRight());
        }
        // A new layout pass applies the minimums. Only then is each button checked: none may be
        // squeezed below its word or pushed past the root's right edge.
        root.requestLayout();
        idleMainLooper();
        for (TextView button : found) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getText() + " is " + button.getWidth() + "px", button.getWidth() >= button.getMinWidth());
            assertTrue(button.getText() + " ends at " + (at[0] + button.getWidth()), at[0] + button.getWidth() <= root.getWidth());
        }
    }

    private int progress(int page, int id) {
        return ((ProgressBar) view(page, id)).getProgress();
    }

    private void network(boolean on) {
        // A connected Wi-Fi network when on, and no active network at all when off.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    @Test
    public void welcomeStartsTheCheckAndTheNetworkStepFollowsTheConnection() {
        network(false);
        open();
        idleMainLooper(1, TimeUnit.SECONDS);
        // Before Start, only the welcome page shows.
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());

        tap(R.id.welcomeLayout, R.id.start);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        // Starting offline shows a toast and marks the network tab failed at once.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(FAILED, icon(R.id.networkIcon));

        network(true);
        // Replaying online runs the progress over time: halfway (50) after 500 ms, and 100% a
        // second later.
        tap(R.id.networkLayout, R.id.replay);
        idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(50, progress(R.id.networkLayout, R.id.networkProgress));
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("100%", ((TextView) view(R.id.networkLayout, R.id.progressText)).getText().toString());
        assertEquals(OK, icon(R.id.networkIcon));
    }

    @Test
    public void cameraOpensWhenAllowedFailsWhenDeniedAndMirrors() {
        network(true);
        open();
        startAndGoTo(1);
        View container = view(R.id.cameraLayout, R.id.cameraContainer);
        // The preview box keeps a 640 by 480 ratio.
        assertEquals("640:480", ((ConstraintLayout.LayoutParams) container.getLayoutParams()).dimensionRatio);
        assertEquals(OK, icon(R.id.cameraIcon));
        // The mirror checkbox flips the preview to rotationY 180 and back to 0.
        tap(R.id.cameraLayout, R.id.checkbox);
        assertEquals(180f, container.getRotationY(), 0);
        tap(R.id.cameraLayout, R.id.checkbox);
        assertEquals(0f, container.getRotationY(), 0);

        // With the camera denied, going back to the network page and passing it reruns the camera
        // step, which now fails.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.id.cameraLayout, R.id.lastStep);
        tap(R.id.networkLayout, R.id.pass);
        assertEquals(FAILED, icon(R.id.cameraIcon));
    }

    @Test
    public void microphoneLevelsAreMeasuredAndClampedTo0To120() {
        network(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every sample read is 1000, which the step shows as level 60.
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        open();
        startAndGoTo(2);
        assertEquals(OK, icon(R.id.microphoneIcon));
        assertEquals(60, progress(R.id.microphoneLayout, R.id.microphoneProgress));
        // Pairs of raw level and shown progress: above 120 clamps to 120, and below 0, including
        // Integer.MIN_VALUE, clamps to 0.
        for (int[] level : new int[][]{{130, 120}, {120, 120}, {-5, 0}, {0, 0}, {Integer.MIN_VALUE, 0}}) {
            activity.onListenVoice(level[0]);
            assertEquals(level[1], progress(R.id.microphoneLayout, R.id.microphoneProgress));
        }
    }

    @Test
    public void voicePickPassesOnlyOnThePlayedSoundAndNextWaitsForAPick() {
        network(true);
        open();
        startAndGoTo(3);
        for (int offset : new int[]{0, 1}) {
            // Each round plays a sound, then tries Next before any pick, which stays on the voice
            // page.
            tap(R.id.voiceLayout, R.id.voiceContainer);
            tap(R.id.voiceLayout, R.id.nextStep);
            assertEquals(3, page());
            // Offset 0 picks the played sound first and another one second; offset 1 does the
            // reverse. Only the first pick counts, giving OK in round one and FAILED in round two.
            tap(R.id.voiceLayout, OPTIONS[(played + offset) % 3]);
            tap(R.id.voiceLayout, OPTIONS[(played + 1 - offset) % 3]);
            assertEquals(offset == 0 ? OK : FAILED, icon(R.id.playerIcon));
        }
        // After a pick, Next goes on to the result page.
        tap(R.id.voiceLayout, R.id.nextStep);
        assertEquals(4, page());
    }

    @Test
    public void replayingKeepsThePlayingStateUntilTheNewSoundEnds() {
        network(true);
        open();
        startAndGoTo(3);
        // Frames now wait for the clock, so the ring turns while the first sound (1 s) plays.
        ShadowChoreographer.setPaused(true);
        // The second tap replays while the first sound still plays. The first click is at T and
        // the replay at T + 600 ms; 600 ms more reaches T + 1200. That is past the first sound's
        // end but before the new one ends at T + 1600.
        tap(R.id.voiceLayout, R.id.voiceContainer);
        tap(R.id.voiceLayout, R.id.voiceContainer);
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        ImageView guide = (ImageView) view(R.id.voiceLayout, R.id.ivVoiceGuideBg);
        // The playing-state drawable is still shown. A second later, at T + 2200, the new sound
        // has ended and the normal guide returns.
        assertEquals(R.drawable.detect_voice_guide_off, shadowOf(guide.getDrawable()).getCreatedFromResId());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.detect_voice_guide, shadowOf(guide.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onAPhoneEveryButtonShowsItsWholeWordOnEveryPage() throws Exception {
        // Robolectric's nativeruntime-dist-compat carries the Roboto that Android draws with.
        Font roboto = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream("/fonts/Roboto-Regular.ttf"));
        network(true);
        open();
        // Checked first on the welcome page, then on each step page after its one-second settle,
        // then on the result page.
        assertWordsFit(roboto);
        tap(R.id.welcomeLayout, R.id.start);
        for (int[] next : NEXT) {
            idleMainLooper(1, TimeUnit.SECONDS);
            assertWordsFit(roboto);
            tap(next[0], next[1]);
        }
        assertWordsFit(roboto);
        assertEquals(4, page());
    }

    @Test
    public void welcomeAndStepPagesStartBelowBackAndSkip() {
        network(true);
        open();
        idleMainLooper();
        View back = activity.findViewById(R.id.ivDeviceBack);
        // Bottom edge of the back button; the close button ends at the same height.
        int bar = top(android.R.id.content, R.id.ivDeviceBack) + back.getHeight();
        assertEquals(bar, top(android.R.id.content, R.id.close) + activity.findViewById(R.id.close).getHeight());
        // Neither the welcome title nor the tab bar may start above that edge.
        assertTrue(top(R.id.welcomeLayout, R.id.title) >= bar);
        tap(R.id.welcomeLayout, R.id.start);
        assertTrue(top(R.id.progressLayout, R.id.networkIcon) >= bar);
    }

    @Test
    public void lastStepButtonsAndTabsMoveBetweenStepsAndAFailedStepIsMarked() {
        network(true);
        open();
        startAndGoTo(2);
        // Continuing without a pass moves on to the voice page and marks the microphone failed.
        tap(R.id.microphoneLayout, R.id.continueUnPass);
        assertEquals(3, page());
        assertEquals(FAILED, icon(R.id.microphoneIcon));
        // Each move gives the page layout, the view to tap and the expected page. lastStep goes
        // back one page, the result tab jumps to 4 and the camera tab jumps to 1.
        int[][] moves = {{R.id.voiceLayout, R.id.lastStep, 2}, {R.id.microphoneLayout, R.id.lastStep, 1},
                {R.id.cameraLayout, R.id.lastStep, 0}, {R.id.progressLayout, R.id.resultIcon, 4},
                {R.id.resultLayoutNew, R.id.lastStep, 3}, {R.id.progressLayout, R.id.cameraIcon, 1}};
        for (int[] move : moves) {
            tap(move[0], move[1]);
            assertEquals(move[2], page());
        }
    }

    @Test
    public void repeatTapsWithinHalfASecondAreDropped() {
        network(true);
        open();
        startAndGoTo(1);
        // The pass tap reaches page 2. A second click 100 ms later is dropped, and one 500 ms
        // after the first is taken.
        tap(R.id.cameraLayout, R.id.pass);
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        view(R.id.microphoneLayout, R.id.pass).performClick();
        assertEquals(2, page());
        idleMainLooper(400, TimeUnit.MILLISECONDS);
        view(R.id.microphoneLayout, R.id.pass).performClick();
        assertEquals(3, page());
    }

    @Test
    public void resultFinishOnlyClosesAndNextContinuesTheJoin() {
        network(true);
        open();
        startAndGoTo(4);
        // With no voice pick made, the result reports a failure and shows the two-button row.
        assertEquals("Some checks did not pass", ((TextView) view(R.id.resultLayoutNew, R.id.title)).getText().toString());
        assertTrue(view(R.id.resultLayoutNew, R.id.buttons).isShown());
        // Finish closes the check without running the join callback.
        tap(R.id.resultLayoutNew, R.id.tvFinish);
        assertTrue(activity.isFinishing());
        assertEquals(0, joins);

        // A second run with the right pick passes every step. The centred row replaces the
        // two-button row, and its Next closes the check and runs the join once.
        open();
        startAndGoTo(3);
        tap(R.id.voiceLayout, R.id.voiceContainer);
        tap(R.id.voiceLayout, OPTIONS[played]);
        tap(R.id.voiceLayout, R.id.nextStep);
        assertTrue(view(R.id.resultLayoutNew, R.id.centerButtons).isShown());
        assertFalse(view(R.id.resultLayoutNew, R.id.buttons).isShown());
        tap(R.id.resultLayoutNew, R.id.nextStepCenter);
        assertTrue(activity.isFinishing());
        assertEquals(1, joins);
    }
}
