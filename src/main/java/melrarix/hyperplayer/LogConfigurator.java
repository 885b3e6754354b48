package melrarix.hyperplayer;

import android.content.Context;

import java.io.File;

/**
 * Sets up the slf4j backend before the first logger: log lines and the crash handler's stack
 * traces go to log.txt in the app's files dir.
 */
class LogConfigurator
{
    static void configure(Context context)
    {
        File log = new File(context.getFilesDir(), "log.txt");
        System.setProperty("org.slf4j.simpleLogger.logFile", log.getAbsolutePath());
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
    }
}
