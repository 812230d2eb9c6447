/*
 * Opens DeviceDetectActivity under Robolectric the way joining a live room does, through
 * LiveRoom.joinRoom on a plain host activity, then drives it with commands from standard input.
 * Each line has its '#' comment stripped and goes to command(). The main looper is then idled, and
 * state() prints a one-line summary of the page shown. A MediaPlayer info provider records in
 * `played` which of the three raw sounds was last given as a source. "pick" uses that to choose
 * the right or wrong answer, and state() prints it.
 */
package com.lorlavio.liveroom;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.kongzue.dialogx.DialogX;
import com.lorlavio.liveroom.activity.detect.DeviceDetectActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Opens the device check as the live room does before joining and runs commands from standard input (README.md). */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetectExample {

    /**
     * The order matches the raw ids in run() by index. The names also form view IDs such as
     * "llDog" and "ivCheckboxDog".
     */
    private static final String[] SOUNDS = {"Dog", "Bird", "Music"};
    /**
     * "perm" grants or denies these two together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain activity passed to joinRoom. The activity it starts is read from its shadow.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Null before "open" and again once state() has seen the screen finish and destroyed it.
     */
    private ActivityController<DeviceDetectActivity> screen;
    /**
     * Index into SOUNDS of the last sound the player was given, or -1 if none has been given since
     * "open".
     */
    private int played;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceDetectExample.class);
        // Failure traces are printed because nothing else reports them.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Each sound plays for a second; the speaker notes which one it was.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Kept in the same order as SOUNDS, so a match index is also a SOUNDS index.
            int[] ids = {R.raw.dog, R.raw.bird, R.raw.music};
            for (int i = 0; i < 3; i++) {
                if (source.equals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + ids[i])))) {
                    played = i;
                }
            }
            // Every source is reported with a duration of 1000 ms and a preparation delay of 100
            // ms.
            return new ShadowMediaPlayer.MediaInfo(1000, 100);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Drops everything after '#'. For example, "tap voiceLayout nextStep # go" gives three
            // words. A blank or comment-only line gives [""] and is skipped.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (!w[0].isEmpty()) {
                System.out.println("> " + String.join(" ", w));
                // Commands are not caught, so an exception ends the test and main prints its
                // trace.
                command(w);
                idleMainLooper();
                System.out.println("  " + state());
            }
        }
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "open":
                // DialogX is set up before the activity is built.
                DialogX.init(app);
                played = -1;
                // The callback prints only if joinRoom goes on to join.
                LiveRoom.getInstance().joinRoom(host, () -> System.out.println("  the join went on: entering the live room"));
                // Builds the activity from the intent the host was asked to start.
                screen = Robolectric.buildActivity(DeviceDetectActivity.class, shadowOf(host).getNextStartedActivity()).setup();
                break;
            case "net":
                // "on" gives a connected wifi network, and any other word removes the active
                // network.
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(w[1].equals("on")
                        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
                break;
            case "perm":
                if (w[1].equals("grant")) {
                    shadowOf(app).grantPermissions(PERMISSIONS);
                } else {
                    shadowOf(app).denyPermissions(PERMISSIONS);
                }
                break;
            case "answer":
                ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
                // Replays the last permission request with each permission's current state from
                // checkSelfPermission, so a "perm" command beforehand decides the outcome.
                screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        Arrays.stream(request.requestedPermissions).mapToInt(app::checkSelfPermission).toArray());
                break;
            case "level":
                // Feeds a microphone level, which state() shows as progress out of 120.
                screen.get().onListenVoice(Integer.parseInt(w[1]));
                break;
            case "pick":
                // "right" taps the sound that was played, and any other word taps the next one.
                // For example, with played=2 (Music), "right" gives llMusic and "wrong" gives
                // (2+1)%3=0, which is llDog.
                w = new String[]{"tap", "voiceLayout", "ll" + SOUNDS[(played + (w[1].equals("right") ? 0 : 1)) % 3]};
                // fall through
            case "tap":
                // Every tap, including those from "pick", first advances the main looper by 600
                // ms.
                idleMainLooper(600, TimeUnit.MILLISECONDS);
                // The remaining words are view ID names, searched nested as find() does.
                find(Arrays.copyOfRange(w, 1, w.length)).performClick();
                break;
            case "wait":
                idleMainLooper(Long.parseLong(w[1]), TimeUnit.MILLISECONDS);
                break;
            default:
                System.out.println("  unknown command");
        }
    }

    /**
     * Looks up each name as an R.id field by reflection and searches for it inside the previously
     * found view, starting from the decor view. An unknown name throws NoSuchFieldException.
     */
    private View find(String... ids) throws Exception {
        View view = screen.get().getWindow().getDecorView();
        for (String id : ids) {
            view = view.findViewById(R.id.class.getField(id).getInt(null));
        }
        return view;
    }

    /** The page and what it shows, the progress icons (+ passed, x failed, . not yet), a toast. */
    private String state() throws Exception {
        if (screen == null) {
            return "no screen";
        } else if (screen.get().isFinishing()) {
            // A finishing screen is destroyed and cleared, so the next "open" builds a fresh one.
            screen.pause().stop().destroy();
            screen = null;
            return "screen closed";
        } else if (find("welcomeLayout").isShown()) {
            return "welcome page";
        }
        View camera = find("cameraLayout", "cameraContainer");
        // The displayed child of the flipper picks one summary, from 0 (network) to 4 (result).
        // All five are built first, so every view they read must exist on any page.
        String s = new String[]{
                "network " + ((ProgressBar) find("networkLayout", "networkProgress")).getProgress() + "%",
                "camera ratio " + ((ConstraintLayout.LayoutParams) camera.getLayoutParams()).dimensionRatio + ", rotationY " + camera.getRotationY(),
                "microphone level " + ((ProgressBar) find("microphoneLayout", "microphoneProgress")).getProgress() + "/120",
                "voice: played " + (played < 0 ? "nothing" : SOUNDS[played]) + ", next " + (((TextView) find("voiceLayout", "nextStep")).getCurrentTextColor() == -1 ? "on" : "grey")
                        + ", picked",
                "result: " + ((TextView) find("resultLayoutNew", "title")).getText() + ", buttons "
                        + (find("resultLayoutNew", "buttons").isShown() ? "back/finish/go" : "finish/go (centred)")
        }[((ViewFlipper) find("flipper")).getDisplayedChild()];
        // Only on the voice page are the names of sounds whose checkbox is shown added after
        // "picked".
        for (String sound : s.startsWith("voice") ? SOUNDS : new String[0]) {
            s += find("voiceLayout", "ivCheckbox" + sound).isShown() ? " " + sound : "";
        }
        s += " | icons ";
        for (String icon : new String[]{"networkIcon", "cameraIcon", "microphoneIcon", "playerIcon", "resultIcon"}) {
            int color = ((TextView) find("progressLayout", icon)).getCurrentTextColor();
            // Only these two exact text colours count as passed or failed, and any other colour
            // prints as not yet.
            s += color == 0xff1e9e5a ? "+" : color == 0xffd93025 ? "x" : ".";
        }
        s += ShadowToast.getTextOfLatestToast() == null ? "" : " | toast " + ShadowToast.getTextOfLatestToast();
        // Resetting means each state shows only toasts from the latest command.
        ShadowToast.reset();
        return s;
    }
}
