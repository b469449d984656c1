package log.impl;

import c.a.a.i;
import c.a.a.k;
import c.b.binding.LoggerBinding;
import log.util.LoggerBase;

/**
 * Adapts a k backend to Logger and LoggerBinding; every call forwards to it.
 */
public final class a extends LoggerBase implements LoggerBinding  {
    final  k backend;
    final  static String loggerName;
    
    
    static  Class loggerClass;
    
    // Name of this adapter class, passed to the backend as the caller class.
    static {
        // Runs once at class initialization; if the class cannot be found, this class fails to
        // initialize.
        if (loggerClass == null)
            loggerClass = loadClass("c.b.b.a");
        
        loggerName = loggerClass.getName();
    }
	a(k backend)  {
		this.backend = backend;
	}
    
	@Override
	public  final  String getName() {
		return this.backend.d();
	}
	
	
	@Override
    public  final  void logError(String s) {
        // Each call passes loggerName and a level constant from i along with the message.
        backend.a(
        		loggerName,
                i.f,
                s
        		);
    }
    @Override
    public  final  void logDebug(String s) {
        backend.a(
        		loggerName,
                i.c,
                s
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
