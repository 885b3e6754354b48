/*
 * Sets up EGL on a SurfaceView, presents frames, and tears EGL down again. init picks an RGB 8-8-8
 * config whose renderable type depends on whether the device reports OpenGL ES 2.0. It then tries
 * a client-version-2 context, falls back to a default one, records in mEGL2 whether version 2
 * succeeded, and makes the context current on the window surface. flip_egl swaps buffers and
 * reports a lost context as -1. close releases the surface, context and display in that order,
 * skipping each one whose field is null.
 */
package melrarix.hyperplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLRenderer {
  EGL10 mEgl;
  EGLDisplay mEglDisplay;
  EGLConfig mEglConfig;
  EGLContext mEglContext;
  EGLSurface mEglSurface;
  int mEGL2;
  int mWidth;
  int mHeight;
  /**
   * Attribute key for the requested client API version, used in the eglCreateContext attribute
   * list in init.
   */
  static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  /**
   * reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower 16, so
   * 0x20000 is 2.0: 0x30000 passes and 0x10001 (1.1) fails.
   */
  static boolean supportEGL2(Context context) {
    ActivityManager activityManager =
       (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

  /**
   * Reads one config attribute through a one-element out array, returning defaultValue when the
   * query reports failure.
   */
  static int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
      int[] value = new int[1];
      return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : defaultValue;
      }

  /**
   * Returns 0 on success, otherwise whatever Util.err_msg returns for the failing step; width and
   * height are captured from the view at call time.
   */
  int init(SurfaceView surface) {
      mWidth = surface.getWidth();
      mHeight = surface.getHeight();

      mEgl = (EGL10)EGLContext.getEGL();
      mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

      int[] version = new int[2];
      // version receives the EGL major and minor numbers.
      mEgl.eglInitialize(mEglDisplay, version);

      // EGL_RENDERABLE_TYPE asks for EGL_OPENGL_ES2_BIT (4) where the device has ES 2.0, so the
      // ES 2.0 context below can be made on the config, else for EGL_OPENGL_ES_BIT (1).
      int[] configSpec = {
          EGL10.EGL_RENDERABLE_TYPE, supportEGL2(surface.getContext()) ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
          EGL10.EGL_RED_SIZE, 8,
          EGL10.EGL_GREEN_SIZE, 8,
          EGL10.EGL_BLUE_SIZE, 8,
          EGL10.EGL_NONE
          };
      EGLConfig[] configs = new EGLConfig[1];
      int[] nconfig = new int[1];
      // Only one config is requested; nconfig[0] of 0 means nothing matched the spec even though
      // the call itself succeeded.
      if( mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, nconfig)==false 
        || nconfig[0]==0 ) return Util.err_msg("No EGL config available");
      mEglConfig = configs[0];

      // try an OpenGL ES 2.0 context first, fall back to the default one
      int[] EGL2 = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
      mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, EGL2);
      // mEGL2 is written only when the version 2 context is created; otherwise it keeps its prior
      // value, 0 on a fresh object.
      if( mEglContext!=EGL10.EGL_NO_CONTEXT )
        mEGL2 = 1;
      else  
          mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
      if( mEGL2==1 )
          Util.log("EGL2 enabled");
      else
          Util.log("EGL2 disabled");

      // Reached only when both the version 2 attempt and the default attempt fail.
      if( mEglContext==EGL10.EGL_NO_CONTEXT) {
          return Util.err_msg("Couldn't create context");
          }

      mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface.getHolder(), null);
      if( mEglSurface==EGL10.EGL_NO_SURFACE) {
          return Util.err_msg("Couldn't create surface");
          }

      // Binds the context to the calling thread for both drawing and reading on the window
      // surface.
      if( mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)==false ) {
          return Util.err_msg("Couldn't make context current");
          }

      // Logs the channel sizes of the config actually chosen, with 0 for any query that fails.
      Util.log("r = "+findConfigAttrib(mEgl, mEglDisplay, mEglConfig, EGL10.EGL_RED_SIZE, 0) +
                  ", g = "+findConfigAttrib(mEgl, mEglDisplay, mEglConfig, EGL10.EGL_GREEN_SIZE, 0) +
                  ", b = "+findConfigAttrib(mEgl, mEglDisplay, mEglConfig, EGL10.EGL_BLUE_SIZE, 0) );

      return 0;
      }


  int close() {
      if( mEglSurface!=null ) {
          // Unbinds the context first so the surface is no longer current when it is destroyed.
          mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
          mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
          mEglSurface = null;
          }

      if( mEglContext != null ) {
          mEgl.eglDestroyContext(mEglDisplay, mEglContext);
          mEglContext = null;
          }

      if( mEglDisplay != null ) {
          mEgl.eglTerminate(mEglDisplay);
          mEglDisplay = null;
          }

      return 0;
      }

  int flip_egl() {
      mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
      // The error is read right after the swap; only EGL_CONTEXT_LOST maps to -1, and every other
      // error still returns 0.
      switch( mEgl.eglGetError() ) {
          case javax.microedition.khronos.egl.EGL11.EGL_CONTEXT_LOST:
              return -1;   
          }
      return 0;
      }
  }
