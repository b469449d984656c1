/*
 * Receives the asynchronous outcome of opening a channel: connected or error.
 */
package com.solrilio.android.se.channel;

import com.seapi.core.base.net.channel.SeiChannel;

public interface SmartIoCallback {
    void onError(Throwable e);

    void onConnected(SeiChannel smartIo);
}
