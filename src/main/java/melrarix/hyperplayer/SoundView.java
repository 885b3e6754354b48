/*
 * Draws the music-stream volume as a bar that fills from the bottom, and turns a touch into a new
 * level. The constructor reads the stream's maximum and current level once from AudioManager.
 * After that, mIndex changes only through setIndex, which onTouchEvent calls before passing the
 * stored level to the listener.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * The volume popup: a bar showing the level 0..max of STREAM_MUSIC. A touch picks the level at
 * its height and hands it to the listener.
 */
public class SoundView extends View
{
    public interface OnVolumeChangedListener
    {
        void setYourVolume(int index);
    }
    
    private OnVolumeChangedListener mListener;
    private final Paint mPaint = new Paint();
    private final int mMax;
    private int mIndex;
    
    public SoundView(Context context)
    {
        super(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mIndex = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    public void setOnVolumeChangeListener(OnVolumeChangedListener listener)
    {
        mListener = listener;
    }
    
    public void setIndex(int index)
    {
        mIndex = Util.clip(index, 0, mMax);
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth(), h = getHeight();
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, w, h, mPaint);
        if (mMax > 0)
        {
            mPaint.setColor(Color.GREEN);
            // Multiplying before dividing keeps integer precision. With h 200, mMax 15 and mIndex
            // 5, the top is 200 - 1000/15 = 134.
            canvas.drawRect(0, h - h * mIndex / mMax, w, h, mPaint);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getHeight() > 0)
        {
            // getY is a float, so the level is rounded: height 200, a touch at y 50 and mMax 15
            // give 15*150/200 = 11.25, so level 11. The height check avoids dividing by zero
            // before layout.
            setIndex(Math.round(mMax * (getHeight() - event.getY()) / getHeight()));
            if (mListener != null)
                mListener.setYourVolume(mIndex);
        }
        // Returning true for every event keeps the gesture, so move events go on arriving.
        return true;
    }
}
