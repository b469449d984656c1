package log.impl;

import org.apache.log4j.LogManager;
import log.Logger;
import log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class b implements LoggerFactory{
	Map loggers;
	
	public b(){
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
                org.apache.log4j.Logger ab = 
                    name.equalsIgnoreCase("ROOT") ?
                    LogManager.getRootLogger() :
                    LogManager.getLogger(name);
                logger = new a(ab);
                loggers.put(name, logger);
                return logger;
            } else {
                return logger;
            }
		}
	}

}
