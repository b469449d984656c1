package lib.log;

import log.Logger;
import log.impl.StaticLoggerBinder;

/**
 * Gives the Logger of a class through the bound factory.
 */
public final class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return StaticLoggerBinder.INSTANCE.getBinding().getLogger(clazz.getName());
    }
}
