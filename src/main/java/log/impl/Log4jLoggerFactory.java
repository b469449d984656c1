package log.impl;

import org.apache.log4j.LogManager;
import log.Logger;
import log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class Log4jLoggerFactory implements LoggerFactory{
	Map loggers;
	
	public Log4jLoggerFactory(){
		loggers = new HashMap();
	}
	
	@Override
	public final Logger getLogger(String name){
		// The lock makes lookup and insert one step, so each name gets one logger; HashMap alone
		// is not thread-safe.
		synchronized (this) {
			Logger logger = (Logger) loggers.get(name);
			
			if(logger == null) {
				
                // "ROOT" in any letter case uses the root logger instead of the named one. A null name throws
                // here.
                org.apache.log4j.Logger backend = 
                    name.equalsIgnoreCase("ROOT") ?
                    LogManager.getRootLogger() :
                    LogManager.getLogger(name);
                logger = new Log4jLoggerAdapter(backend);
                loggers.put(name, logger);
                return logger;
            } else {
                return logger;
            }
		}
	}

}
