package com.dalrotor.lib;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x engine's GL surface view: a plain view with no GL context or thread,
 * so the GL version and the renderer it is given go unused. Pausing and resuming it tells the game,
 * as the engine's view does.
 */
public class Cocos2dxGLSurfaceView extends View {
    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
    }

    public void setEGLContextClientVersion(final int version) {
    }

    public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
    }

    public void onPause() {
        Cocos2dxActivity.receive("nativeOnPause");
    }

    public void onResume() {
        Cocos2dxActivity.receive("nativeOnResume");
    }
}
