/*
 * Bridges Dart's file-pick requests to TKFilePickerManager and carries the outcome back. A call
 * stores its Result in a single pending slot and starts the manager's pick. The activity result
 * returns through onActivityResult, which passes only the manager's own request codes on to it.
 * The manager then calls onPicked or onCancel, and each of these answers the Result and clears the
 * slot. The manager and the binding exist only while an activity is attached and are rebuilt on
 * reattach.
 */
package com.fenlarix.tigoenglish.parent.plugin;

import android.content.Intent;
import android.net.Uri;

import com.zalnotra.utils.TKFilePickerManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks files for Dart on "filePicker/plugin" through TKFilePickerManager: pickImage, pickVideo,
 * pickAudio, pickAny (argument "multiple") and takePhoto. Answers with the paths of the picked files
 * copied into the cache, or null when the pick is cancelled or nothing could be copied.
 */
public class FilePickerPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener, TKFilePickerManager.Callback {

    private ActivityPluginBinding binding;
    private TKFilePickerManager manager;
    /**
     * The Result waiting for the manager's callback. answer() clears it, so each Result gets a
     * single reply.
     */
    private MethodChannel.Result pending;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any value other than Boolean true, including a missing argument, means a single pick.
        // takePhoto ignores the flag.
        boolean multiple = Boolean.TRUE.equals(call.argument("multiple"));
        pending = result;
        switch (call.method) {
            case "pickImage": manager.pickImage(multiple); break;
            case "pickVideo": manager.pickVideo(multiple); break;
            case "pickAudio": manager.pickAudio(multiple); break;
            case "pickAny": manager.pickAny(multiple); break;
            case "takePhoto": manager.takePhoto(); break;
            default:
                // An unknown method leaves nothing pending, so a later pick callback cannot answer
                // it.
                pending = null;
                result.notImplemented();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes from REQ_IMAGE through REQ_CAMERA_ROTATE belong to the manager. Returning
        // false for any other code leaves it to other listeners.
        boolean mine = requestCode >= TKFilePickerManager.REQ_IMAGE && requestCode <= TKFilePickerManager.REQ_CAMERA_ROTATE;
        if (mine) {
            manager.onActivityResult(requestCode, resultCode, data);
        }
        return mine;
    }

    @Override
    public void onPicked(int type, int resultCode, List<Uri> uris) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // Each URI is copied into the cache, and a failed copy returns null and is skipped.
            // For example, three URIs with one failed copy answer two paths.
            File file = manager.saveUriToCache(binding.getActivity(), uri);
            if (file != null) {
                paths.add(file.getAbsolutePath());
            }
        }
        // An empty list, from no URIs or from every copy failing, is sent as null, which is the
        // same answer as a cancel.
        answer(paths.isEmpty() ? null : paths);
    }

    @Override
    public void onCancel(int type, int resultCode) {
        answer(null);
    }

    private void answer(List<String> paths) {
        if (pending != null) {
            pending.success(paths);
            pending = null;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        new MethodChannel(binding.getBinaryMessenger(), "filePicker/plugin").setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.binding = binding;
        manager = new TKFilePickerManager(binding.getActivity(), this);
        binding.addActivityResultListener(this);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // A configuration-change detach also runs this. The listener and manager are dropped, and
        // onAttachedToActivity later registers fresh ones.
        binding.removeActivityResultListener(this);
        binding = null;
        manager = null;
    }
}
