/*
 * Prefixes each diagnostic line with a fixed tag before printing it.
 */
package log.util;

public final class Slf4jStderr {

	
	
	/**
	 * 
	 * 将信息输入到标准错误输出。
	 */
	public static final void printLine(String msg) {
		System.err.println("SLF4J: " + msg);
	}

}
