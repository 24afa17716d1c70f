package com.zalteza.zapr.basesdk.net;

/**
 * A successful response: the body as text.
 */
public class GenericHttpResponse {

    public String responseData;
}
