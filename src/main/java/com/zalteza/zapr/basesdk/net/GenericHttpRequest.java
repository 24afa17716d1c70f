package com.zalteza.zapr.basesdk.net;

/**
 * A request for NetworkRequestWorker: the address and the HTTP method.
 */
public class GenericHttpRequest {

    public String requestBaseUrl;

    public String httpMethod = "GET";
}
