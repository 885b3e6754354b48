/*
 * An Application subclass that publishes the application context in the static context field for
 * code without an Activity at hand. It also configures logging and installs a process-wide handler
 * that logs uncaught exceptions and then exits. Finally, it reads the DONGLE_TYPE manifest
 * meta-data into dongleType, which defaults to USB.
 */
package melrarix.hyperplayer;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyApplication extends Application
{
    static Context context;
    
    public static final int DONGLE_TYPE_USB = 0;
    public static final int DONGLE_TYPE_WIFI = 1;
    
    static int dongleType = DONGLE_TYPE_USB;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else, so LogConfigurator and later static users have a context.
        context = getApplicationContext();
        
        LogConfigurator.configure(context);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        
        try
        {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String dongle_type = appInfo.metaData.getString("DONGLE_TYPE");
            
            // Only the exact string "wifi" selects Wi-Fi; a missing or different value keeps USB.
            if ("wifi".equals(dongle_type))
                dongleType = DONGLE_TYPE_WIFI;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the stack trace is printed and dongleType stays USB.
            e.printStackTrace();
        }
    }
    
    private class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable)
        {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            Logger logger = LoggerFactory.getLogger("CrashHandler");
            logger.error(stackTrace.toString());
            // Ends the process with status -1 once the trace is logged, so the platform's default
            // crash handling is not reached.
            System.exit(-1);
        }
    }
}
