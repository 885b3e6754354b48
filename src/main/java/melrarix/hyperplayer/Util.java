/*
 * Static helpers for file names, small math, host:port descriptors, toasts and one app-wide
 * progress dialog. Loading the class runs a static block that loads the native library "Main", and
 * log forwards to the native log0, so every logging call needs that library. show_progress and
 * hide_progress share the static mProgressDialog; the safe_ variants post them to the UI thread
 * and swallow exceptions.
 */
package melrarix.hyperplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Util {
    public static final String file_get_ext( String fname ) {
        // The last dot anywhere in the string counts, so "a.tar.gz" gives "gz" and a name with no
        // dot gives "".
        int last = fname.lastIndexOf(".") ;
        if( last < 0 ) return "";
        return fname.substring(last + 1);
    }

    public static final String file_get_pathname( String fname ) {
        // Strips only the last extension: "a/b.tar.gz" gives "a/b.tar".
        int last = fname.lastIndexOf(".") ;
        if( last < 0 )
            return fname;

        return fname.substring(0, last);
    }

    public static final String file_get_nameext( String fname ) {
        // split drops trailing empty strings, so "a/b/" gives "b" and "/" gives an empty array,
        // handled by the count check.
        String[] tokens = fname.split("/");
        int count = tokens.length;
        if( count == 0 ) return "";
        return tokens[count-1];
    }

    public static final String file_get_name( String fname ) {
        String name = file_get_nameext(fname);

        int last = name.lastIndexOf(".");
        if( last < 0 ) return name;

        return name.substring(0, last);
    }

    public static final String file_get_path( String file ) {
        int slash = file.lastIndexOf('/');
        // With no slash the result is "": "c.txt" gives "", while "a/b/c.txt" gives "a/b".
        if( slash < 0 ) slash = 0;
        return file.substring(0, slash);
    }

    public static final boolean is_image_file( String fname ) {
        String[] imgext = { ".jpg", ".png", ".gif", ".bmp", ".tif" };
        // The comparison is case-sensitive, so ".JPG" is not matched.
        for( int i=0; i<5; i++ ) {
            if( fname.endsWith(imgext[i]) )
                return true;
        }
        return false;
    }

    public static final String array_to_str( short[] a ) {
        String s = new String();
        for( int i=0; i<a.length; i++ ) {
            // Each short becomes one UTF-16 unit; the first zero ends the string, so {65, 66, 0,
            // 67} gives "AB".
            char c = (char) a[i];
            if( c == 0x0 ) break;
            s = s + c;
        }
        return s;
    }

    static {
        System.loadLibrary( "Main" );
    }

    public static final long mclock() {
        return System.currentTimeMillis();
    }

    public static final void msleep( int msec ) {
        try {
            Thread.sleep(msec);
        }
        catch (Exception e) {
        }
    }

    public static final float distance(float x, float y ) {
        return (float) Math.sqrt(x*x + y*y);
    }

    public static final int max( int a, int b ) {
        if( a > b )
            return a;
        else
            return b;
    }

    public static final int min( int a, int b ) {
        if( a < b )
            return a;
        else
            return b;
    }

    public static final float abs( float a ) {
        if( a < 0 )
            return -a;
        else
            return a;
    }

    public static final int clip( int x, int min, int max ) {
        if( x < min ) return min;
        else if( x > max ) return max;
        else return x;
    }

    public static final float clip( float x, float min, float max ) {
        if( x < min ) return min;
        else if( x > max ) return max;
        else return x;
    }

    public static int error( String text ) {
        log( text );
        return -1;
    }

    public static native void log0( String text );

    public static void log( String text ) {
        log0( text + "\n" );
    }

    public static final void close_stream( InputStream s ) {
        try {
            s.close();
        }
        catch( IOException e ) {
        }
    }

    public static final int get_x( View a_view ) {
        int x = a_view.getLeft();
        // Adds each ancestor's left edge until the parent is the root view, so the result is an
        // offset inside the root view; {@code get_y} below does the same with top edges.
        if( a_view.getParent() != a_view.getRootView() )
            x += get_x( (View) a_view.getParent() );
        return x;
    }

    public static final int get_y( View a_view ) {
        int y = a_view.getTop();
        if( a_view.getParent() != a_view.getRootView() )
            y += get_y( (View) a_view.getParent() );
        return y;
    }

    public static final String get_short_desc( String long_desc ) {
        // Expects "host:port"; any other form is returned unchanged.
        String[] tokens = long_desc.split( ":" );
        if( tokens.length < 2 ) return long_desc;
        String host = tokens[0];
        String port = tokens[1];
        String domain = ".myasustor.com";           // host.myasustor.com          ddns
        String short_desc = host;
        // 14 is the length of the domain suffix; the suffix is stripped only when the host is
        // longer than it and ends with it.
        int lp = 14;
        int p = host.length() - lp;
        if(       (p > 0)
                && host.substring(p) .equals(domain) ) {
            short_desc = host.substring(0, p);
        }

        // Port 8000 is dropped as the default, so "box" plus the suffix with port "8000" gives
        // "box", and with port "81" gives "box:81".
        if( ! port.equals("8000") ) {
            short_desc = short_desc + ":" + port;
        }

        return short_desc;
    }

    public static final String get_long_desc( String short_desc ) {
        // Reverses get_short_desc: a missing port becomes 8000, and a host without a dot gets the
        // domain suffix, so "box:81" gains the suffix and keeps ":81".
        String[] tokens =short_desc.split( ":" );

        //no  port
        String port = "8000";

        //have port
        int size = tokens.length;
        if( size >= 2 )
            port = tokens[1];

        //host
        String long_desc = tokens[0];

        //no domain
        size = long_desc .split("\\.") .length;
        if( size < 2 ) {
            String domain = ".myasustor.com";	    //ddns
            long_desc = long_desc + domain;
        }

        //append port
        long_desc += ":" + port;
        return long_desc;
    }

    public static final void show_toast( final Activity context, final String msg, final boolean longLength ) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    static final int err_msg( String msg ) {
        Util.log( msg );
        return -1;
    }

    static final int random() {
        long now = mclock();
        // The seed is the current milliseconds cut to an int, so calls within the same millisecond
        // return the same value.
        Random gen = new Random((int) now);
        return gen.nextInt();
    }

    static final int parse_int( String s ) {
        return Integer.parseInt( s );
    }

    static ProgressDialog mProgressDialog;
    static boolean progress_terminated = false;  // terminated by the user.

    /**
     * Only one dialog can exist at a time: while one is showing this returns -1 and leaves it as
     * it is, and 0 means a new one was shown.
     */
    static final int show_progress(final Activity context, final String message) {
        if (mProgressDialog != null) {
            return -1;
        }

        progress_terminated = false;
        mProgressDialog = new ProgressDialog(context) {
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // A Back press only records the request in progress_terminated; hide_progress
                    // is still what removes the dialog.
                    progress_terminated = true;
                    return false;
                }
                return super.onKeyDown(keyCode, event);
            }

            //deny any input
            public boolean onTouchEvent(MotionEvent event) {
                // Consumes every touch on the dialog, so the base handling, including cancel on an
                // outside touch, never runs.
                return true;
                    }
                 };
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

         mProgressDialog.show();
         return 0;
    }

    static final void hide_progress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field is what allows the next show_progress to build a new dialog.
            mProgressDialog = null;
        }
    }

    static final void safe_show_progress(final Activity context, final String message) {
        context.runOnUiThread( new Runnable() {
            public void run() {
                try {
                    Util.show_progress( context, message);
                }
                catch( Exception e) {
                }
            }
        });
    }

    static final void safe_hide_progress( final Activity context ) {
        context.runOnUiThread( new Runnable() {
                public void run() {
                    try {
                        Util.hide_progress();
                    }
                    catch( Exception e ) {
                    }
               }
        });
    }

    static final void safe_progress_text( final Activity a, final String text ) {
        a.runOnUiThread( new Runnable() {
            public void run() {
                // Runs on the UI thread and changes the message of whatever dialog show_progress
                // last created.
                mProgressDialog.setMessage(text);
            }
        });
    }

    static final String fourcc_str( int fourcc ) {
        String s = "";
        // Takes the low byte first until no bits are left: 0x00434241 gives "ABC", and 0 gives "".
        while( fourcc != 0 )
        {   s = s + (char) (fourcc & 0xff);
            fourcc >>>= 8;
        }

        return s;
    }

    public static final int INT32_MAX = 0x7fffffff;
    public static final int INT32_MIN = 0x80000000;
}
