package com.dalrotor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's activity. The real engine runs the native game and passes
 * command strings both ways through JNI; here the game's side is whoever calls {@link #blaCommand}
 * (the start command), and each {@code native*} callback prints what the game receives as one line
 * on System.out.
 */
public abstract class Cocos2dxActivity extends Activity {
    public static boolean hasStatusBar = true;
    public static boolean enableMultiTouch;
    public static int glver;
    public static String packageName;
    public static int screenY;
    public static int screenHeight;

    private static Cocos2dxActivity running;

    /** The overlay layer above the GL view. */
    protected FrameLayout view;

    /** A command from the game: its fields, the command name first. */
    protected abstract void handlerBlaCommand(String[] cmds);

    /** The game sends a command line; the running activity handles it on the UI thread. */
    public static void blaCommand(final String line) {
        final Cocos2dxActivity activity = running;
        new Handler(Looper.getMainLooper()).post(() -> activity.handlerBlaCommand(line.split(" ")));
    }

    public static void nativeSetPaths(final String pkg, final String apkPath, final long offset) {
        receive("nativeSetPaths", pkg, apkPath, String.valueOf(offset));
    }

    public static void nativeAddCommand1(final String cmd, final String arg) {
        receive("nativeAddCommand1", cmd, arg);
    }

    public static void nativeAddCommand2(final String cmd, final String arg1, final String arg2) {
        receive("nativeAddCommand2", cmd, arg1, arg2);
    }

    public static void nativeBuyItem(final String sku, final String signature, final String purchase) {
        receive("nativeBuyItem", sku, signature, purchase);
    }

    public static void nativeBuyItemCancel(final String sku) {
        receive("nativeBuyItemCancel", sku);
    }

    /** Prints what the game receives, its fields separated by spaces as in the game's commands. */
    static void receive(final String... fields) {
        System.out.println(String.join(" ", fields));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        running = this;
    }
}
