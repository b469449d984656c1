package log.impl;

import c.a.a.j;
import c.a.a.k;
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
				
                // "ROOT" in any letter case uses j.b() instead of j.a(name). A null name throws
                // here.
                k ab = 
                    name.equalsIgnoreCase("ROOT") ?
                    j.b() :
                    j.a(name);
                logger = new a(ab);
                loggers.put(name, logger);
                return logger;
            } else {
                return logger;
            }
		}
	}

}
