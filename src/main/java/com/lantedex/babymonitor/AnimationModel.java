package com.lantedex.babymonitor;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Blinking of the status icons and the link, crying and battery states.
 */
public class AnimationModel {

    /**
     * In the order of MainActivity's Img array, so Animation_Name[i] names Img[i].
     */
    public String[] Animation_Name = new String[]{"Bluetooth", "Main", "Heart", "Power"};

    /**
     * 1 = link down, 0 = linked.
     */
    public int Status_Bluetooth = 1;
    /**
     * 1 = the baby cries, 0 = no crying.
     */
    public int Status_Action = 0;
    /**
     * 1 = battery fine, 0 = low battery.
     */
    public int Status_Power = 1;

    /**
     * Makes the view blink until AnimationStop.
     */
    public void AnimationStart(String name, View view, int index) {
        Log.d(MainActivity.DEBUG_TAG, "AnimationStart " + name + " " + index);
        Animation mAnimation = new AlphaAnimation(1.0F, 0.0F);
        mAnimation.setDuration(500);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(mAnimation);
    }

    public void AnimationStop(String name, View view) {
        Log.d(MainActivity.DEBUG_TAG, "AnimationStop " + name);
        view.clearAnimation();
    }
}
