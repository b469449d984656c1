package com.solrilio.android.exception;

/**
 * 返回6a82特殊处理
 */
public final class AppletNotFoundException extends RuntimeException {
}
