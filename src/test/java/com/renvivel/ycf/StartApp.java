package com.renvivel.ycf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.you.stub.ChatApiServer;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Deque;
import java.time.Duration;
import java.util.List;

/**
 * The start command (not a test: surefire runs it only when asked for by name):
 * <pre>mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * Starts the stand-in servers of stubs/ on 127.0.0.1, points the app at them, then runs the app in
 * Robolectric, its host here: the Application, the launcher activity of the manifest and each activity
 * that one starts in turn. For each screen it prints the texts shown and saves a picture of it under
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final int MAX_SCREENS = 6;
    /** Screens that wait for a tap, and the view a user taps there. */
    private static final Map<String, Integer> TAPS = Collections.singletonMap(
            "com.renvivel.ycf.activity.OpeningTutorialActivity", R.id.funStickerVideoView);

    /** The chat API, which the beauty circle's init document names; its XMPP server's certificate is installed as on a device. */
    private static final ChatApiServer chat;

    static {
        try {
            BcApiServer bc = new BcApiServer().start();
            System.setProperty("bc.api.url", bc.getBaseUrl());
            chat = new ChatApiServer(0, bc.getBaseUrl());
            bc.chatUrl = chat.baseUrl();
            chat.xmpp.installTrust();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's cameras: one on each side.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        AppApiServer api = new AppApiServer(0);
        TestConfigHelper config = TestConfigHelper.getInstance();
        config.setApiServers(api.getBaseUrl());
        config.commit();
        System.out.println("app API: " + api.getBaseUrl() + ", beauty circle API: " + System.getProperty("bc.api.url")
                + ", chat API: " + chat.baseUrl());

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        File dir = new File("target/start");
        dir.mkdirs();
        Deque<Activity> screens = new ArrayDeque<>();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent).setup().get());
            intent = null;
            while (intent == null && !screens.isEmpty()) {
                Activity top = screens.peek();
                for (int i = 0; i < 300 && shadowOf(app).peekNextStartedActivity() == null && !top.isFinishing(); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
                intent = shadowOf(app).getNextStartedActivity();
                if (intent != null || !top.isFinishing() || screens.size() == 1) {
                    break;
                }
                // A screen that ends hands its result back to the one that started it, as Android does.
                screens.pop();
                shadowOf(screens.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            Activity shown = screens.peek();
            View root = shown.getWindow().getDecorView();
            System.out.println("screen " + screen + ": " + shown.getClass().getName());
            printTexts(root);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("  dialog:");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            save(root, new File(dir, screen + "-" + shown.getClass().getSimpleName() + ".png"));
            // A screen that waits for the user: tap what a user taps to go on.
            Integer tap = TAPS.get(shown.getClass().getName());
            if (intent == null && tap != null) {
                System.out.println("  tap: " + shown.getResources().getResourceEntryName(tap));
                shown.findViewById(tap).performClick();
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        api.stop();
        chat.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 320;
        int height = root.getHeight() > 0 ? root.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }
}
