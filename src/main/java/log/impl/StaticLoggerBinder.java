package log.impl;

import org.apache.log4j.Level;
import log.LoggerFactory;

/**
 * Eager singleton holding one Log4jLoggerFactory that all callers share.
 */
public final class StaticLoggerBinder {
	/**
	 * Created before the static block below runs, so the constructor must not rely on factoryClassName.
	 */
	public static final StaticLoggerBinder INSTANCE = new StaticLoggerBinder();
	
	static Class bindingClass;
    
    private static final String factoryClassName;
    static {
        if(bindingClass == null)
            bindingClass = loadClass("log.impl.Log4jLoggerFactory");
        
        factoryClassName = bindingClass.getName();
    }
    
    private static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
    private final LoggerFactory binding = new Log4jLoggerFactory();
    
    private StaticLoggerBinder()
    {
        // Checks the backend while the binder is being built, so a mismatch shows up when the
        // class first loads, not at the first log call.
        try
        {
            // Reading this level fails with NoSuchFieldError on an older backend.
            Level requiredLevel = Level.TRACE;
        }
        catch (NoSuchFieldError _ex)
        {
            // Thrown as an Error, which stops class initialization of this binder outright.
            throw new Error("This version of SLF4J requires log4j version 1.2.12 or later. See also http://www.slf4j.org/codes.html#log4j_version", _ex);
        }
    }
    
    public static String getFactoryClassName()
    {
        return factoryClassName;
    }

	 public final LoggerFactory getBinding(){
		 return binding;
	 }
}
