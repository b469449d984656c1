/*
 * A SeiChannel type that adds no methods, returned by SmartIoFactory.
 */
package com.solrilio.android.se.channel;

import com.seapi.core.base.net.channel.SeiChannel;

public interface SmartIo extends SeiChannel {

}
