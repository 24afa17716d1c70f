package com.zalteza.zapr.basesdk.net;

/**
 * Told the outcome of a NetworkRequestWorker, on the worker's thread.
 */
public interface NetworkRequestListener {

    void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest originalHttpRequest);

    void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest originalHttpRequest);
}
