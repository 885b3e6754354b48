/*
 * A SurfaceView that asks for a GPU-backed RGBX_8888 surface and registers itself as its own
 * holder callback. Only surfaceChanged acts: it publishes this view in EGLActivity.m_surface and
 * then sends ACTION_SURFACE_UPDATE through nativeEvent. Creation and destruction are only logged.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class EGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback  {
  /**
   * Event codes passed as the first argument of EGLActivity.nativeEvent.
   */
  static final int ACTION_DOWN = 0;
  static final int ACTION_UP = 1;
  static final int ACTION_MOVE = 2;
  static final int ACTION_CANCEL = 3;
  static final int ACTION_OUTSIDE = 4;
  static final int ACTION_SCALE = 5;
  static final int ACTION_SURFACE_UPDATE = 6;

  public EGLSurfaceView(Context context) {
      super(context);

      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
      holder.setFormat(PixelFormat.RGBX_8888);
      }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
      Util.log("surfaceCreated()");
      }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
      Util.log("surfaceChanged(), format = "+format + ", w = "+w + ", h = "+h + ", this = "+this);
      // The view is stored before the event is sent, so a handler reading m_surface gets this
      // view.
      EGLActivity.m_surface = this;
      EGLActivity.nativeEvent(ACTION_SURFACE_UPDATE, 0, 0, 0);
      }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      Util.log("surfaceDestroyed()");
      }
  }
