/*
 * A 1x1 SurfaceView that publishes itself as EGLActivity.m_preview from its first surface change
 * until the surface is destroyed, when it clears the field.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback
{
    public PreviewSurface(Context ctx)
    {
        super(ctx);
        getHolder().addCallback(this);
    }
    
    protected void onMeasure(int w, int h)
    {
        // Ignores the parent's measure specs and always takes one pixel by one pixel.
        setMeasuredDimension(1, 1);
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        EGLActivity.m_preview = this;
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        EGLActivity.m_preview = null;
    }
}
