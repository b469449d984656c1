package log.impl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import c.b.binding.LoggerBinding;
import log.util.LoggerBase;

/**
 * Adapts a log4j Logger to Logger and LoggerBinding; every call forwards to it.
 */
public final class Log4jLoggerAdapter extends LoggerBase implements LoggerBinding  {
    final  Logger backend;
    final  static String callerClassName;
    
    
    static  Class loggerClass;
    
    // Name of this adapter class, passed to the backend as the caller class.
    static {
        // Runs once at class initialization; if the class cannot be found, this class fails to
        // initialize.
        if (loggerClass == null)
            loggerClass = loadClass("log.impl.Log4jLoggerAdapter");
        
        callerClassName = loggerClass.getName();
    }
	Log4jLoggerAdapter(Logger backend)  {
		this.backend = backend;
	}
    
	@Override
	public  final  String getName() {
		return this.backend.getName();
	}
	
	
	@Override
    public  final  void logError(String s) {
        // Each call passes callerClassName and a level along with the message.
        backend.log(
        		callerClassName,
                Level.ERROR,
                s,
                null
        		);
    }
    @Override
    public  final  void logDebug(String s) {
        backend.log(
        		callerClassName,
                Level.DEBUG,
                s,
                null
        		);
    }
    
    
    
    
    private static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException _ex)
        {
            // Rethrown as an Error because a static initializer cannot throw checked exceptions.
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
}
