package com.solrilio.android.exception;

/**
 * 对于没有ara rule的处理
 * <P/>
 * select applet的时候，返回6a82
 * @see AppletNotFoundException
 */
public final class NoAraRuleException extends RuntimeException {
}
