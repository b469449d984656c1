package log.util;

import log.Logger;

/**
 * Base of the Logger adapters.
 */
public abstract class LoggerBase implements Logger {
}
