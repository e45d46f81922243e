/*
 * Every method passes its arguments to Timber at the matching level, throwable first as Timber
 * takes it, and log does the same as debug. The tagged error sets Timber's tag for that one call
 * only.
 */
package logging.util;

import timber.log.Timber;

/**
 * The app's logging facade: static calls handed to Timber, which sends them to the trees that
 * BaseApplication plants.
 */
public class Logger
{
    public static void debug(String message)
    {
        Timber.d(message);
    }

    public static void debug(String message, Throwable t)
    {
        Timber.d(t, message);
    }

    public static void log(String message)
    {
        Timber.d(message);
    }

    public static void warn(String message)
    {
        Timber.w(message);
    }

    public static void error(String message)
    {
        Timber.e(message);
    }

    public static void error(String message, Throwable t)
    {
        Timber.e(t, message);
    }

    public static void error(String tag, String message, Throwable t)
    {
        Timber.tag(tag).e(t, message);
    }

    public static void logError(Throwable t)
    {
        Timber.e(t);
    }
}
