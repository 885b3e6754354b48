/*
 * Loads the native "Main" library and starts its initialisation on a background thread as soon as
 * the class loads, then offers static factories for the drawing surface, renderer, audio and video
 * ports and the Wi-Fi address. State sits in static fields shared by all calls. buildRenderer and
 * buildVideoPort return null unless m_surface or m_preview is set and the port's init returns 0.
 */
package melrarix.hyperplayer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

public class EGLActivity extends BaseActivity{
    static {
        System.loadLibrary("Main");
        // nativeInit runs on its own thread, so nothing here waits for it to finish before other
        // code uses the class.
        new Thread() {
        	public void run() {
        		nativeInit();
        	}
        }.start();    
    }
    
    static SurfaceView m_preview;
    static EGLSurfaceView m_surface;
    static Activity m_activity;
    static AbsoluteLayout m_layout;
    
    public static native void nativeInit();
    public static native void nativeQuit();
    public static native void nativeEvent(int type, int code, int hsb, int lsb);
    static final void trigger(){};
    
    static View createEGLSurface(Activity activity)
    {
    	Util.log("createEGLSurface()");
        // The GL view is built on the application context and the preview on the activity; both go
        // into one AbsoluteLayout, the preview added last and so drawn above.
        EGLSurfaceView surface = new EGLSurfaceView(activity.getApplication());
        PreviewSurface preview = new PreviewSurface(activity);
        
        m_activity = activity;
        
        AbsoluteLayout layout = new AbsoluteLayout(activity);
        m_layout = layout;
        
        layout.addView(surface);
        layout.addView(preview);
        return layout;
    }
    
    static String getApplicationDir()
    {
        Context c = MyApplication.context;
        return c.getFilesDir().getAbsolutePath();
    }
    
    static EGLRenderer buildRenderer()
    {
        EGLRenderer e = new EGLRenderer();
        if(m_surface == null || e.init(m_surface) != 0)
            return null;
        else
            return e;
    }
    
    static AudioPortAndroid buildAudioPort(int sample_rate, int sample_bits, int channels, int frame_size)
    {
        AudioPortAndroid a = new AudioPortAndroid();
        // init takes channels first, then sample rate and frame size, an order unlike this
        // method's parameters; any nonzero result gives null.
        if(a.init(channels, sample_rate, frame_size, AudioPortAndroid.AUDIO_DIR_OUT) != 0)
            return null;
        else
            return a;
    }
    
    static VideoPortAndroid buildVideoPort(int type, int w, int h)
    {
    	// Any Throwable from construction or init is logged and turned into null, the same failure
    	// result the other factories give.
    	try
    	{
    		VideoPortAndroid v = new VideoPortAndroid();
	        if(m_preview == null || v.init(m_preview, type, w, h) != 0)
	            return null;
	        else
	            return v;
    	}
    	catch(Throwable e)
    	{
    		Util.log("buildVideoPort failed" + e);
    		return null;
    	}
    }
    
    static int get_wifi_ip() {
    	WifiManager wifiMgr = (WifiManager) MyApplication.context.getSystemService(WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                // getIpAddress packs the IPv4 address into an int; 0 is returned when the Wi-Fi
                // service or its connection info is unavailable.
                return wifiInfo.getIpAddress();
            }
        }

        return 0;
    }
    
    
}
