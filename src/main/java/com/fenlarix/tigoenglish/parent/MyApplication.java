/*
 * Sets up process-wide state at startup: a static application context, the classroom plugin
 * manager, skin loading, classroom callbacks, file logging and an uncaught-exception handler.
 * onCreate runs these steps in order and stores the context first, because toasts raised by the
 * classroom callbacks read it. The crash handler writes the exception and its stack to the logger
 * only if logging started, then passes the crash to whichever handler was installed before it.
 * Kick-out, class-end and join-status events from the room client become long toasts.
 */
package com.fenlarix.tigoenglish.parent;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.startup.AppInitializer;

import com.zalnotra.interfaces.JoinmeetingCallBack;
import com.zalnotra.interfaces.MeetingNotify;
import com.zalnotra.plusfunction.TKPluginsManager;
import com.zalnotra.room.RoomClient;
import com.zalnotra.tools.FunctionSetManage;
import com.zalnotra.tools.Tools;
import com.llew.huawei.verifier.LoadedApkHuaWei;
import com.fenlarix.tigoenglish.parent.constants.TkConstants;
import com.fenlarix.tigoenglish.parent.util.XLogInitializer;
import com.fenlarix.tigoenglish.parent.util.XLogger;

import io.flutter.app.FlutterApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import skin.support.SkinCompatManager;

public class MyApplication extends FlutterApplication {

    /**
     * The Application itself, set in onCreate; getContext returns null before then.
     */
    private static Context mContext;
    /**
     * The handler in place when setupCrashHandler ran, kept so crashes can be passed on to it
     * after logging.
     */
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup, so callbacks registered below can already use it for
        // toasts.
        mContext = this;

        // The chained setters configure the manager, and preInit comes last.
        TKPluginsManager.getInstance().setContext(this)
                .setPluginShareType(0)
                .setPluginStatisticsType(0)
                .preInit();// preInit:初始化插件

        SkinCompatManager.withoutActivity(this)
                .loadSkin();

        SkinCompatManager.getInstance()
                .setSkinAllActivityEnable(false);


        //华为平台适配
        if (!Tools.phoneIsSony(mContext)) {
            LoadedApkHuaWei.hookHuaWeiVerifier(this);
        }
        //注册课堂
        registerTalkRoom();

        try {
            // If this throws, startup continues without file logging. The crash handler and
            // onTerminate check XLogger.isInitialized() for that case.
            AppInitializer.getInstance(this).initializeComponent(XLogInitializer.class);
        } catch (Exception e) {
            Log.e("MyApplication", "Failed to initialize XLogInitializer", e);
        }
        // Installed after logger setup, so the handler captured here is whatever existed at that
        // moment, including one set by earlier steps.
        setupCrashHandler();
    }

    private void setupCrashHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                // Logs the message, then one stack frame per line. The flush writes them out
                // before the process ends.
                if (XLogger.isInitialized()) {
                    XLogger.e("CrashHandler", "Uncaught exception: " + ex.getMessage());
                    StackTraceElement[] stackTrace = ex.getStackTrace();
                    StringBuilder stackTraceStr = new StringBuilder();
                    for (StackTraceElement element : stackTrace) {
                        stackTraceStr.append(element.toString()).append("\n");
                    }
                    XLogger.e("CrashHandler", "Stack trace:\n" + stackTraceStr.toString());
                    XLogger.flush();
                }
            } catch (Exception e) {
                Log.e("MyApplication", "Failed to flush log on crash", e);
            }

            // Passes the crash on so the previous handler still runs. With no previous handler,
            // the process exits with status 1.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, ex);
            } else {
                System.exit(1);
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the logger only if it was started. On real devices Android does not call
        // onTerminate, so flushing relies on the activity lifecycle and the crash handler.
        if (XLogger.isInitialized()) {
            XLogger.close();
        }
    }

    private void closeAndroidPDialog() {
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册课堂
     */
    void registerTalkRoom () {
        // Gives the classroom library this app's name string and launcher icon resource ids.
        FunctionSetManage.getInstance().setAppName(R.string.app_name);
        FunctionSetManage.getInstance().setAppLogo(R.mipmap.ic_launcher);
        FunctionSetManage.getInstance().setCarshEnterprise("talk");
        // Registers two listeners: a room-event listener and a join-status callback. Both use the
        // static context for toasts.
        RoomClient.getInstance().regiestInterface(new MeetingNotify() {
            @Override
            public void onRoomDestroy() {

            }

            @Override
            public void onKickOut(int errorType, String msg) {
                Log.e("onKickOut",msg);
                String msgStr = "";
                // Maps the four known kick-out types to messages. Any other errorType leaves
                // msgStr empty, and the toast is still shown.
                if(errorType == TkConstants.SAME_IDENTITY){
                    msgStr = "有相同身份的用户进入";
                }else if(errorType == TkConstants.KICK_OUT){
                    msgStr = "您已被老师请出教室";
                }else if(errorType == TkConstants.COURSE_END){
                    msgStr = "当前课程已结束";
                }else if(errorType == TkConstants.COURSE_CANCEL){
                    msgStr = "当前课程已被取消";
                }
                Toast.makeText(mContext,msgStr, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onWarning(int message) {
            }

            @Override
            public void onClassDismiss() {
                Toast.makeText(mContext,"课程结束", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onClassBegin() {

            }

            @Override
            public void onCameraDidOpenError() {

            }

            @Override
            public void onEnterRoomFailed(int error, String msg) {

            }

            @Override
            public void joinRoomComplete() {

            }

            @Override
            public void onLeftRoomComplete() {

            }

            @Override
            public void onOpenEyeProtection(boolean isOpen) {

            }
        },new JoinmeetingCallBack() {
            @Override
            public void callBack(int status) {
                // Only status 4007 produces a toast; every other status is ignored here.
                if(status == 4007){
                    Toast.makeText(mContext,"房间不存在", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
