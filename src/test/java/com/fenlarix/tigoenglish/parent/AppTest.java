/*
 * Robolectric tests that drive MainActivity's platform channels the way Dart would. The
 * setDartSide hook records every message the app sends to Dart as its channel, method and
 * arguments. dispatchFromDart sends calls in, and idling the main looper lets posted work and
 * replies run. Each test starts its own activity through launch, and the helpers need that
 * activity before they can reach the engine.
 */
package com.fenlarix.tigoenglish.parent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenlarix.tigoenglish.parent.util.XLogger;
import com.talkcloud.room.TKRoomManager;
import com.zalnotra.room.RoomClient;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final List<Object> toDart = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @Before
    public void dartSide() {
        // Installed before each launch, so messages the activity sends during setup are recorded
        // too.
        DartExecutor.setDartSide((channel, message, reply) -> toDart.add(channel + " " + ((MethodCall) message).method
                + " " + ((MethodCall) message).arguments));
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private Object[] send(String channel, String method, Object args) {
        // A one-slot array lets the reply lambda store the result; it still reads "no reply" if
        // nothing answered after the looper was idled.
        Object[] reply = {"no reply"};
        controller.get().getFlutterEngine().getDartExecutor().dispatchFromDart(channel, new MethodCall(method, args), r -> reply[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Object call(String channel, String method, Object args) {
        Object reply = send(channel, method, args)[0];
        // Successful replies arrive as a one-element list and are unwrapped; any other reply is
        // returned unchanged.
        return reply instanceof List ? ((List<?>) reply).get(0) : reply;
    }

    private Object device(String method, Object args) {
        // deviceInfo replies carry their value under the res key.
        return ((Map<?, ?>) call("deviceInfo/plugin", method, args)).get("res");
    }

    @Test
    public void linksReachDartAfterThreeSecondsAndOnNewIntent() {
        // A launch link is held back: nothing has reached Dart after 2.8 s, but by the 3 s mark it
        // has arrived, ahead of the link from onNewIntent.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tigo://course/7")));
        ShadowLooper.idleMainLooper(2800, TimeUnit.MILLISECONDS); // setup's frames took a few ms of the 3 s
        assertEquals(Collections.emptyList(), toDart);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tigo://coin")));
        assertEquals(Arrays.asList("lingoace_plugin_url_launch onMessageOpenedApp {url=tigo://course/7}",
                "lingoace_plugin_url_launch onMessageOpenedApp {url=tigo://coin}"), toDart);

        toDart.clear();
        // Pushed links come as extras: intentUrl is sent on as url, alongside callbackUrl.
        launch(new Intent().putExtra("intentUrl", "tigo://push").putExtra("callbackUrl", "https://cb"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("lingoace_plugin_url_launch onMessageOpenedApp {callbackUrl=https://cb, url=tigo://push}", toDart.get(0));
    }

    @Test
    public void deviceInfoAnswersFromTheDeviceState() {
        launch(new Intent());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // -1 and -2 are markers that the type choice below turns into Wi-Fi and Ethernet; the
        // other rows are mobile networks (type 0) with a radio subtype.
        int[] subtypes = {-1, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR, -2};
        // EDGE maps to 2G, HSPA+ to 3G, LTE to 4G and NR to 5G, while Ethernet, like having no
        // network, gives the unknown answer.
        String[] expected = {"WIFI", "WWAN2G", "WWAN3G", "WWAN4G", "WWAN5G", "UNKNOW"};
        for (int i = 0; i < subtypes.length; i++) {
            int type = subtypes[i] == -1 ? ConnectivityManager.TYPE_WIFI : subtypes[i] == -2 ? ConnectivityManager.TYPE_ETHERNET : 0;
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, subtypes[i], true, NetworkInfo.State.CONNECTED));
            assertEquals(expected[i], device("networkType", null));
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("UNKNOW", device("networkType", null));

        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio, the model answer is the fixed text Android Other.
        assertEquals("Android Other", device("deviceModel", null));
        shadowOf(telephony).setSimOperatorName("CMCC");
        assertEquals("CMCC", device("telecomOperators", null));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals("Asia/Shanghai", device("timeZoneName", null));
        // The app's own package is found and an absent one is not; a missing packageName argument
        // answers false.
        assertEquals(true, device("isClientInstalled", Map.of("packageName", "com.fenlarix.tigoenglish.parent")));
        assertEquals(false, device("isClientInstalled", Map.of("packageName", "com.absent")));
        assertEquals(false, device("isClientInstalled", Map.of()));
        // This ANDROID_ID is not passed on: the plugin answers with a 36-character id instead and
        // returns the same one on the next call, while a1b2c3 below comes back as it is.
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Object stored = device("deviceId", null);
        assertEquals(36, stored.toString().length());
        assertEquals(stored, device("deviceId", null));
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", device("deviceId", null));
    }

    @Test
    public void logLinesReachTheFileOnPauseAndOnACrash() throws Exception {
        launch(new Intent());
        XLogger.close(); // a log opened by an earlier test's application
        XLogger.init(controller.get());
        assertEquals(true, call("xlog/plugin", "logRecord", Map.of("tag", "T", "message", "hi")));
        // A call without a tag is logged under Flutter.
        call("xlog/plugin", "logRecord", Map.of("message", "untagged"));
        File dir = new File(controller.get().getFilesDir(), "xLogs");
        assertEquals("", log(dir));
        controller.pause();
        // Each line names the tag, then the calling file, method and line.
        assertTrue(log(dir).contains("[T][XLogPlugin.java, onMethodCall, 28][hi"));
        assertTrue(log(dir).contains("[Flutter]"));
        Thread onAndroid = new Thread(() -> XLogger.d("A", "two runtime frames")) {
            @Override
            public StackTraceElement[] getStackTrace() { // a second runtime frame before log, as Android has
                return super.getStackTrace();
            }
        };
        onAndroid.start();
        onAndroid.join();
        XLogger.flush();
        // Even from another thread with the extra frame, XLogger must still name this test's
        // lambda as the caller.
        assertTrue(log(dir).contains("[A][AppTest.java, lambda$"));

        // MyApplication passes crashes on to this static field, so it is replaced with a recorder
        // that keeps the crash inside the test.
        Field previous = MyApplication.class.getDeclaredField("defaultExceptionHandler");
        previous.setAccessible(true);
        List<Throwable> handed = new ArrayList<>();
        previous.set(null, (Thread.UncaughtExceptionHandler) (t, e) -> handed.add(e));
        IllegalStateException crash = new IllegalStateException("boom");
        // The default handler must log the crash under CrashHandler and then pass the same
        // throwable to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(log(dir).contains("[CrashHandler]") && log(dir).contains("Uncaught exception: boom"));
        assertEquals(Collections.singletonList(crash), handed);
    }

    private static String log(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        // Joins all the log files; the checks only look for substrings, so the order of the files
        // does not matter.
        for (File f : dir.listFiles()) text.append(new String(Files.readAllBytes(f.toPath())));
        return text.toString();
    }

    @Test
    public void backToDesktopMovesTheTaskBack() {
        launch(new Intent());
        // backToDesktop answers true and moves the activity's task to the back.
        assertEquals(true, call("backToDesktop/plugin", "backToDesktop", null));
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    @Test
    public void classroomJoinsAfterThePermissionAnswersAndShowsNotices() {
        // Room 1001 appears in this property and joins below; room 404 does not and is refused
        // with a toast.
        System.setProperty("talkcloud.rooms", "1001");
        MainActivity activity = launch(new Intent());
        assertNull(call("tkcloud.lorlavio.com/channel", "leaveRoom", null));
        call("tkcloud.lorlavio.com/channel", "patrolClassRoom", Map.of("tkClassId", "1001", "username", "Lily", "userId", "u1"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Joining first asks for the camera and microphone, and the join runs only once the
        // permission result comes back.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Grant results 0 and -1 grant the camera and deny the microphone; the join still happens,
        // with video on and audio off.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals("1001", TKRoomManager.getInstance().getRoomProperties().optString("serial"));
        assertTrue(TKRoomManager.getInstance().getMySelf().toString().endsWith("(Lily, role 4) video=true audio=false"));

        call("tkcloud.lorlavio.com/channel", "joinPlayBackRoom", Map.of("tkClassId", "404", "userId", "u1"));
        assertEquals("房间不存在", ShadowToast.getTextOfLatestToast());

        // Kick-out types 0, 1, 401 and 402 each show their own notice, and type 5 shows an empty
        // toast.
        String[] notices = {"您已被老师请出教室", "有相同身份的用户进入", "当前课程已结束", "当前课程已被取消", ""};
        int[] types = {0, 1, 401, 402, 5};
        for (int i = 0; i < types.length; i++) {
            RoomClient.getInstance().kickOut(types[i], "out");
            assertEquals(notices[i], ShadowToast.getTextOfLatestToast());
        }
        RoomClient.getInstance().classDismiss();
        assertEquals("课程结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filePickerAnswersCachedPathsOrNull() throws Exception {
        MainActivity activity = launch(new Intent());
        ComponentName chooser = new ComponentName("android", "chooser");
        // A chooser activity with a matching filter is registered so that the picker's chooser
        // intent resolves under Robolectric.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        File a = new File(activity.getFilesDir(), "a.pdf");
        Files.write(a.toPath(), "A".getBytes());
        Object[] reply = send("filePicker/plugin", "pickAny", Map.of("multiple", true));
        Intent data = new Intent();
        // Three picks: a.pdf, a file that does not exist, and a.pdf again.
        data.setClipData(ClipData.newRawUri("", Uri.fromFile(a)));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(new File(activity.getFilesDir(), "absent.txt"))));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(a)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        String copy = new File(activity.getCacheDir(), "a.pdf").getPath();
        // The missing file is dropped and the repeat is kept, with both copies of a.pdf landing at
        // the same cache path; the reply wraps that list in a one-element success list.
        assertEquals(List.of(List.of(copy, copy)), reply[0]);
        assertEquals("A", new String(Files.readAllBytes(new File(copy).toPath())));

        reply = send("filePicker/plugin", "pickImage", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null.
        assertEquals(Collections.singletonList(null), reply[0]);
    }
}
