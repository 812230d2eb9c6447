/*
 * Drives the app's main activity under Robolectric from commands read on standard input, one per
 * line. run() installs a Dart side that prints every message and answers null, registers
 * activities for the chooser and image-capture actions, then for each line calls command(), idles
 * the main looper and calls report(). command() builds MainActivity on the first line, whatever it
 * says, and then acts as the user, Android or Dart. report() prints new toasts, opens and closes
 * pages the app started, and keeps each intent started for a result in `started`. The "perm",
 * "photo" and "result" commands later answer those intents.
 */
package com.fenlarix.tigoenglish.parent;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.*;
import android.os.Looper;
import android.provider.*;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.talkcloud.room.TKRoomManager;
import com.zalnotra.room.RoomClient;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.json.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Starts MyApplication and MainActivity under Robolectric; standard input plays Dart and Android (README). */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // the platform's handler, which the app's crash handler hands on to
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("platform crash handler: " + t.getName() + " died: " + e));
        // The exit code is 0 only if the single test run finishes without a failure.
        System.exit(new JUnitCore().run(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Both report() and device() act on this application's shadow and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds intents started for a result, keyed by request code, with permission requests under
     * -1. report() fills it and "perm", "photo" and "result" read it. A later intent with the same
     * code replaces the earlier one.
     */
    private final Map<Integer, Intent> started = new HashMap<>();
    /**
     * Stays null until the first command, which builds the activity. Only a first command of
     * "launch" passes its arguments into the launch intent.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Holds the other activities the app opened, newest at the head, because push and peek both
     * work on the front. "tap" and "back" act on the newest one, and an empty stack makes them
     * throw, which run() prints as an error.
     */
    private final Deque<ActivityController<?>> pages = new ArrayDeque<>();
    /**
     * Counts the toasts already printed, so report() prints each toast once across calls.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // Every message sent to Dart is printed and answered with a null reply, so callers waiting
        // on a reply are not left hanging.
        DartExecutor.setDartSide((channel, message, reply) -> {
            System.out.println("to Dart on " + channel + ": " + message);
            reply.reply(null);
        });
        // a chooser and a camera app, as on a device
        for (String action : new String[]{Intent.ACTION_CHOOSER, MediaStore.ACTION_IMAGE_CAPTURE}) {
            ComponentName handler = new ComponentName("android", action);
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents resolved for startActivity only match filters with the default
            // category, so without it neither handler would be found.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input, and the test ends there.
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and lines starting with '#' are neither echoed nor run.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // Splits into at most three parts, so everything after the second word stays whole
                // with its spaces. For example, `ch m {"a": 1}` gives ["ch", "m", "{\"a\": 1}"],
                // which keeps JSON arguments intact.
                command(line.trim().split("\\s+", 3));
            } catch (Exception e) {
                // A failing command is printed and the loop goes on with the next line.
                System.out.println("error: " + e);
            }
            // Runs posted work first, so report() sees what the command caused.
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    private void command(String[] w) throws Exception {
        // Rebuilds everything after the command word with a single space after the first argument.
        // For example, "wait 500" gives "500", and a bare command gives "".
        String rest = w.length > 1 ? w[1] + (w.length > 2 ? " " + w[2] : "") : "";
        // With no arguments, rest is "", so args is one empty string rather than an empty array.
        String[] args = rest.split("\\s+");
        if (controller == null) {
            Intent intent = new Intent(app, MainActivity.class);
            for (String arg : w[0].equals("launch") ? args : new String[0]) {
                if (arg.matches("\\w+=.*")) intent.putExtra(arg.split("=", 2)[0], arg.split("=", 2)[1]);
                else if (!arg.isEmpty()) intent.setData(Uri.parse(arg));
            }
            // setup() takes the activity through create, start and resume to visible, and the
            // focus change then gives its window focus.
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
            System.out.println("launched " + intent + " " + intent.getExtras());
        }
        MainActivity activity = controller.get();
        switch (w[0]) {
            case "launch": break;
            // Delivers an ACTION_VIEW intent with rest as its URI to the running activity rather
            // than building a new one.
            case "newintent": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            // Advances the main looper's clock by the given milliseconds and runs what falls due.
            case "wait": ShadowLooper.idleMainLooper(Long.parseLong(rest), TimeUnit.MILLISECONDS); break;
            case "pause": case "resume": case "stop": case "destroy":
                // Calls the controller method of the same name by reflection. The four case labels
                // are exactly its no-argument lifecycle methods.
                controller.getClass().getMethod(w[0]).invoke(controller);
                break;
            case "perm": { // the permission dialog's answer, returned to the activity as Android does
                int[] results = new int[args.length];
                for (int i = 0; i < args.length; i++) {
                    // "NAME=granted" maps to 0, which is PERMISSION_GRANTED. Any other answer maps
                    // to -1, which is denied.
                    results[i] = args[i].endsWith("=granted") ? 0 : -1;
                    // Bare names get the platform prefix. For example, "CAMERA=denied" becomes
                    // "android.permission.CAMERA" with result -1.
                    args[i] = "android.permission." + args[i].split("=")[0];
                    // Granted permissions are also granted on the application, so later
                    // checkSelfPermission calls agree with the answer.
                    if (results[i] == 0) shadowOf(app).grantPermissions(args[i]);
                }
                // Answers the request that report() stored under -1.
                shadowOf(activity).receiveResult(started.get(-1), Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", args)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                break;
            }
            case "photo": // the camera app: writes its picture to EXTRA_OUTPUT and returns no data
                // Writes a 1600x1200 JPEG to the URI the app put in EXTRA_OUTPUT of the intent
                // stored under request code 2005. A new TYPE_INT_RGB image is all zero, so the
                // picture is black.
                try (OutputStream out = app.getContentResolver().openOutputStream(
                        started.get(2005).getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", out);
                }
                shadowOf(activity).receiveResult(started.get(2005), Activity.RESULT_OK, null);
                break;
            case "result": { // the picker's answer: result <requestCode> ok|cancel [file ...]
                Intent data = null;
                // File arguments start at index 2. One file gives an intent with only data set.
                // With files a, b and c: at i=2 data becomes a, at i=3 the clip is created holding
                // a and b is added, and at i=4 c is added, giving [a, b, c]. With no files, data
                // stays null.
                for (int i = 2; i < args.length; i++) {
                    Uri uri = Uri.fromFile(new File(args[i]));
                    if (data == null) data = new Intent().setData(uri);
                    else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", data.getData()));
                    if (i > 2) data.getClipData().addItem(new ClipData.Item(uri));
                }
                shadowOf(activity).receiveResult(started.get(Integer.parseInt(args[0])),
                        args[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "crash": { // on a thread outside the launcher's group, so the default handler gets it
                ThreadGroup root = Thread.currentThread().getThreadGroup();
                while (root.getParent() != null) root = root.getParent();
                // The exception's message is the rest of the command line.
                Thread thread = new Thread(root, () -> { throw new IllegalStateException(rest); }, "worker");
                thread.start();
                // Waits for the worker, so the handler's output comes before report().
                thread.join();
                break;
            }
            // Finds the view on the newest page whose tag equals rest. A missing view throws and
            // is printed as an error.
            case "tap": pages.peek().get().getWindow().getDecorView().findViewWithTag(rest).performClick(); break;
            // The page is only closed later, by report(), if this makes it finish.
            case "back": pages.peek().get().onBackPressed(); break;
            // "ok" clicks the positive button of the latest dialog, and any other word clicks the
            // negative one.
            case "alert": ShadowAlertDialog.getLatestAlertDialog().getButton(rest.equals("ok")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick(); break;
            // The first argument must be an integer, and the reason is the rest of the line or "".
            case "kick": RoomClient.getInstance().kickOut(Integer.parseInt(args[0]), w.length > 2 ? w[2] : ""); break;
            case "dismiss": RoomClient.getInstance().classDismiss(); break;
            case "room": System.out.println(TKRoomManager.getInstance()); break;
            case "log":
                // listFiles returns null when the xLogs folder does not exist, which throws and is
                // printed as an error.
                for (File f : new File(app.getFilesDir(), "xLogs").listFiles()) {
                    System.out.println(f + ":\n" + new String(Files.readAllBytes(f.toPath())));
                }
                break;
            // Passes the setting name and the rest of the line, or "" if there is none.
            case "device": device(args[0], w.length > 2 ? w[2] : ""); break;
            default:
                // Any other command is a Dart method call: channel, method name, then optional
                // JSON arguments converted by fromJson. Arguments are null when absent. A command
                // with no method name throws an index error.
                Object arguments = w.length > 2 ? fromJson(new JSONTokener(w[2]).nextValue()) : null;
                // The reply is printed, and a null reply prints as "notImplemented".
                activity.getFlutterEngine().getDartExecutor().dispatchFromDart(w[0], new MethodCall(w[1], arguments),
                        reply -> System.out.println("reply to " + w[1] + ": " + (reply == null ? "notImplemented" : reply)));
        }
    }

    /** The device state Android reports: network, SIM operator, phone type, screen, ANDROID_ID, time zone, packages. */
    private void device(String what, String value) {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An empty value gives [""], so v[0] always exists.
        String[] v = value.split("\\s+");
        switch (what) {
            case "network": // wifi | mobile <subtype> | ethernet | none
                // "none" clears the active network, "wifi" and "mobile" pick their types, and any
                // other word gives ethernet. The optional second word is the subtype, 0 by
                // default. For example, "network mobile 13" gives a connected mobile network with
                // subtype 13.
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(v[0].equals("none") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, v[0].equals("wifi") ? ConnectivityManager.TYPE_WIFI
                        : v[0].equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_ETHERNET,
                        v.length > 1 ? Integer.parseInt(v[1]) : 0, true, NetworkInfo.State.CONNECTED));
                break;
            // The whole value, spaces included, becomes the operator name.
            case "operator": shadowOf(telephony).setSimOperatorName(value); break;
            case "sim": // ready|absent [operator code] [line number]
                // Only "ready" gives SIM_STATE_READY, and anything else gives absent.
                shadowOf(telephony).setSimState(v[0].equals("ready") ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
                if (v.length > 1) shadowOf(telephony).setSimOperator(v[1]);
                if (v.length > 2) shadowOf(telephony).setLine1Number(v[2]);
                break;
            // 0 is PHONE_TYPE_NONE, and any value other than "none" gives GSM.
            case "phone": shadowOf(telephony).setPhoneType(value.equals("none") ? 0 : TelephonyManager.PHONE_TYPE_GSM); break;
            // The value uses Robolectric's resource qualifier syntax and changes the configuration
            // of the running environment.
            case "screen": RuntimeEnvironment.setQualifiers(value); break;
            case "androidId": Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, value); break;
            // Changes the JVM's default time zone. TimeZone.getTimeZone falls back to GMT for an
            // unknown ID.
            case "timezone": TimeZone.setDefault(TimeZone.getTimeZone(value)); break;
            case "install":
                // The installed package carries only its name.
                PackageInfo info = new PackageInfo();
                info.packageName = value;
                shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Prints what the app showed or asked Android for. */
    private void report() throws Exception {
        // Reads the toast text by reflection from ShadowToast's private "text" field.
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        // Starts from the count already printed and prints only toasts shown since the last
        // report.
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
            System.out.println("toast: " + text.get(shadowOf(shown.get(toasts))));
        }
        // Before the launch there is nothing more to report.
        if (controller == null) return;
        // pages the app opened are shown, and closed once they finish, as Android does
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without an explicit component, such as the chooser, have no class to build
            // and are skipped here.
            if (next.getComponent() == null) continue;
            // Loads the activity class named in the intent, sets it up with that intent and pushes
            // it as the newest page.
            pages.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            System.out.println("page shown: " + next.getComponent().getShortClassName());
        }
        for (Iterator<ActivityController<?>> it = pages.iterator(); it.hasNext(); ) {
            ActivityController<?> page = it.next();
            // Only pages that called finish() are removed and taken through pause, stop and
            // destroy.
            if (!page.get().isFinishing()) continue;
            it.remove();
            page.pause().stop().destroy();
            System.out.println("page closed: " + page.get().getLocalClassName());
            // Runs work posted while the page closed before the next page is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity activity = shadowOf(controller.get());
        // Drains the main activity's for-result starts, one per call.
        for (ShadowActivity.IntentForResult next; (next = activity.getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode < 0) continue; // started, not for a result
            // A chooser wraps the real request in EXTRA_INTENT, and that inner intent is what gets
            // printed.
            Intent target = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The names extra is present only on a permission request.
            String[] permissions = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Permission requests go under -1 so "perm" can find them without a code.
            started.put(permissions != null ? -1 : next.requestCode, next.intent);
            System.out.println(permissions != null ? "permission request: " + String.join(", ", permissions)
                    : "started for result " + next.requestCode + ": " + (target != null ? target + " multiple="
                    + target.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) : next.intent + " " + next.intent.getExtras()));
        }
    }

    /**
     * Converts org.json values into plain Java values recursively: objects become HashMaps, arrays
     * become ArrayLists, JSONObject.NULL becomes null, and numbers, strings and booleans pass
     * through. For example, {"a":[1,null]} becomes {a=[1, null]}.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            // Casts the keys() method reference to an Iterable so the keys can be walked in a
            // for-each loop.
            for (String key : (Iterable<String>) ((JSONObject) value)::keys) map.put(key, fromJson(((JSONObject) value).get(key)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
