/*
 * Minimal logger contract: a name plus error and debug output.
 */
package log;

public interface Logger {
    public String getName();
    public void logError(String s);
    public void logDebug(String s);
}
