package log;

/**
 * Hands out the Logger for a name.
 */
public interface LoggerFactory {
    public Logger getLogger(String name);
}
