package com.dalrotor.lib;

/**
 * Stand-in for the Cocos2d-x engine's renderer, which draws the native game's frames; nothing is
 * drawn here.
 */
public class Cocos2dxRenderer {
}
