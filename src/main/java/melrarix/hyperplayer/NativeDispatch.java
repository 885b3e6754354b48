package melrarix.hyperplayer;

import android.app.Activity;

/**
 * Creating an instance starts the work at once. run() goes on a new thread, and done() then gets
 * its result on the UI thread.
 */
abstract class NativeDispatch     // wrapper of time-consuming native functions
{
    abstract int run();               // run in thread context to collect results from native functions
    abstract void done(int result);   // run in UI context to display results in UI controls
    
    /**
     * The thread starts before the subclass constructor finishes, so run() must not rely on fields
     * the subclass sets.
     */
    NativeDispatch(final Activity activity)
    {
        new Thread()
        {
            public void run()
            {
                final int result = NativeDispatch.this.run();
                
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NativeDispatch.this.done(result);
                    }
                });
            }
        }.start();
    }
}
