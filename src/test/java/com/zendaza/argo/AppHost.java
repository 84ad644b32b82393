package com.zendaza.argo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zendaza.argo.Activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the phone does for the app under Robolectric: grants the permissions it asks for, starts the
 * activities it starts (delivering results back to the caller when one finishes) and runs the main
 * looper while the app's network threads work. It decides nothing for the app.
 */
public class AppHost {
    static final String[] PERMISSIONS = {
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_CONNECT"};

    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;
        String resultWho;       // the caller's part (a fragment) the result goes to, as recorded at the start

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    final List<Screen> stack = new ArrayList<>();
    public boolean grantPermissions = true;
    public final List<Intent> external = new ArrayList<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (int facing = 0; facing < 2; facing++) {      // the phone's back and front cameras
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, info);
        }
        freshProcess(app);
    }

    /**
     * Each test is a new process on the phone: what the app keeps in static fields from an earlier test
     * in this JVM is dropped (the app data itself is fresh under Robolectric).
     */
    static void freshProcess(Application app) {
        // What the process before had in flight ends with it: its requests are cancelled, and answers it already
        // had queued on the main looper run now, on its own state (an error there was that process's).
        for (Class<?> c : new Class<?>[]{com.zendaza.argo.Async.ApiHelper.class, com.zendaza.argo.Async.VFHelper.class,
                com.zendaza.argo.Async.SignalHelper.class, com.zendaza.argo.Async.FileTransferHelper.class}) {
            Object client = org.robolectric.util.ReflectionHelpers.getField(get(c, "instance"), "client");
            ((com.loopj.android.http.AsyncHttpClient) client).cancelAllRequests(true);
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            System.out.println("an answer to the process before failed: " + e);
        }
        com.zendaza.argo.Chat.ChatXMPP xmpp = (com.zendaza.argo.Chat.ChatXMPP) get(com.zendaza.argo.Chat.ChatXMPP.class, "instance");
        if (xmpp != null) xmpp.disconnectConnection();
        for (Class<?> c : new Class<?>[]{com.zendaza.argo.Chat.ChatXMPP.class, com.zendaza.argo.Utils.DBHelper.class})
            set(c, "instance", null);
        set(com.zendaza.argo.Base.ArgoStateMgr.class, "argoStateMgr", null);
        set(com.zendaza.argo.Activity.MainActivity.class, "mActivity", null);
        com.zendaza.argo.Utils.DataCash.getInstance().removeAllData();
        com.zendaza.argo.Base.ArgoConstants.MY_USER_INFO = null;
        com.zendaza.argo.Base.ArgoConstants.MY_CALL_NUMBER = null;
        com.zendaza.argo.Base.ArgoConstants.ACCESS_TOKEN = null;
        com.zendaza.argo.Base.ArgoConstants.CURRENT_CAMERA_FACING = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        com.zendaza.argo.Activity.main.DirectCallActivity.otherUserCallNumber = null;
        com.zendaza.argo.Activity.main.DirectCallActivity.roomId = null;
        com.zendaza.argo.Manager.DirectCallBridgeManger.directCallListener = null;
        com.zendaza.argo.Utils.Utils.initSharedPref(app);
    }

    static Object get(Class<?> c, String field) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> c, String field, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        start(cls, intent, null, -1);
        advance(0);
        return current();
    }

    /** Clicks a view of the front activity (or of a showing dialog) by id. */
    public void click(int id) {
        View v = dialog() != null && dialog().findViewById(id) != null ? dialog().findViewById(id) : current().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + describe());
        v.performClick();
        advance(0);
    }

    /** The front activity's controller, for what the system does to it (home key, return to the app). */
    public ActivityController<? extends Activity> front() {
        return stack.get(stack.size() - 1).controller;
    }

    public Activity launchApp() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void start(Class<? extends Activity> cls, Intent intent, Screen caller, int requestCode) {
        if (caller != null)
            stack.get(stack.size() - 1).controller.pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Screen(c, caller, intent, requestCode));
        c.setup();
    }

    /** Runs the app for at least ms milliseconds of wall time, doing what the system does meanwhile. */
    public void advance(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            while (step()) idle();
            if (System.currentTimeMillis() < end) sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Advances until the condition holds, or fails after timeoutMs. */
    public void until(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen: " + describe());
            advance(50);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        until(() -> cls.isInstance(current()), timeoutMs);
        return (T) current();
    }

    /** Waits for the main screen and, as its user does, for its launch: the loading gone and both sync batches answered. */
    public com.zendaza.argo.Activity.MainActivity waitForMain(long timeoutMs) {
        com.zendaza.argo.Activity.MainActivity main = waitFor(com.zendaza.argo.Activity.MainActivity.class, timeoutMs);
        until(() -> main.mCmd_1.isEmpty() && main.mCmd_2.isEmpty() && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof com.zendaza.argo.Dialog.LoadingDialog && d.isShowing()), timeoutMs);
        return main;
    }

    private long clock = System.currentTimeMillis();

    /** Runs what is due on the main looper, its clock following the wall clock. */
    private void idle() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
        clock = now;
    }

    private boolean step() {
        Activity front = current();
        if (front == null) return false;
        ShadowActivity sa = shadowOf(front);
        ShadowActivity.PermissionsRequest pr = sa.getLastRequestedPermission();
        if (pr != null && answered.add(pr)) {
            int[] results = new int[pr.requestedPermissions.length];
            if (!grantPermissions) java.util.Arrays.fill(results, -1);
            front.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, results);
            return true;
        }
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        if (started != null) {
            Intent in = started.intent;
            if (in.getComponent() == null) {        // settings pages, mail, browser: not ours
                external.add(in);
                return true;
            }
            try {
                Class<? extends Activity> cls = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
                if (cls.isInstance(front) && front.getPackageManager().getActivityInfo(in.getComponent(), 0).launchMode
                        == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {      // singleTop on top: it gets the intent
                    front().newIntent(in);
                    return true;
                }
                if ((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                    for (Screen s : stack) s.controller.get().finish();
                // A screen that finishes as it starts one for a result starts it for the screen below
                // (a profile card opens the chat through MainActivity.startActivityForResult): that one gets the result.
                Screen caller = stack.get(stack.size() - 1);
                if (started.requestCode >= 0 && caller.controller.get().isFinishing() && stack.size() > 1)
                    caller = stack.get(stack.size() - 2);
                start(cls, in, caller, started.requestCode);
                if (started.requestCode >= 0) {
                    Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                            ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
                    stack.get(stack.size() - 1).resultWho = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                            instrumentation, "getTargetAndRequestCodeForIntent", org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, in)), "target");
                }
            } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.controller.get().isFinishing()) continue;
            stack.remove(i);
            Activity a = s.controller.get();
            if (i == stack.size()) s.controller.pause();
            s.controller.stop().destroy();
            Screen back = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller))
                shadowOf(s.caller.controller.get()).internalCallDispatchActivityResult(s.resultWho, s.requestCode,
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            if (back != null && i == stack.size() && back.controller.get().isFinishing() == false)
                back.controller.restart().resume();
            return true;
        }
        return false;
    }

    public Dialog dialog() {
        // The last one shown that still shows on a screen of this app's (an earlier test's screen, never destroyed,
        // may still show one when a late answer reaches it).
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = shown.get(i).getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
                c = ((android.content.ContextWrapper) c).getBaseContext();
            final Object owner = c;
            if (shown.get(i).isShowing() && !(c instanceof Activity && stack.stream().noneMatch(s -> s.controller.get() == owner)))
                return shown.get(i);
        }
        return null;
    }

    public String describe() {
        Activity a = current();
        Dialog d = dialog();
        return (a == null ? "none" : a.getClass().getSimpleName()) + (d == null ? "" : " + " + d.getClass().getSimpleName());
    }

    /** Saves the front window, with a showing dialog drawn centred over it, as a PNG. */
    public void savePng(File file) throws java.io.IOException {
        Activity a = current();
        if (a == null) return;
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((b.getWidth() - d.getWidth()) / 2f, (b.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
