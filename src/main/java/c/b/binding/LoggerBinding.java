package c.b.binding;

import log.Logger;

/**
 * A Logger bound to a logging backend.
 */
public interface LoggerBinding extends Logger {
}
