package com.dalrotor.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cocos2d-x engine's typeface cache: loads a font from the app's assets and keeps
 * it under the name the game's labels use ("" for the default font).
 */
public final class Cocos2dxTypefaces {
    private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    public static synchronized void addFromAsset(final Context context, final String assetPath, final String name) {
        TYPEFACES.put(name, Typeface.createFromAsset(context.getAssets(), assetPath));
    }
}
