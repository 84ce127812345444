package com.valsazo.utils;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * Rotation that can be frozen and resumed by shifting its start time, so it continues from the
 * angle it had reached instead of jumping ahead.
 */
public class PausableRotateAnimation extends RotateAnimation{
    private boolean running =false;
    private long pausedOffset = 0;

    public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    public void resume(){
        running=true;
    }

    public void pause(){
        running = false;
        pausedOffset=0;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // On the first frame after pause, remembers how far into the animation it is; the start
        // time is then pushed forward each frame so that elapsed offset stays fixed.
        if(!running) {
            if(pausedOffset == 0)
                pausedOffset = (currentTime -getStartTime());
        }
        if(!running)
            setStartTime(currentTime -pausedOffset);
        return super.getTransformation(currentTime, outTransformation);
    }

}
