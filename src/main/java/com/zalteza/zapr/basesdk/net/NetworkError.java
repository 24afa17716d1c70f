package com.zalteza.zapr.basesdk.net;

/**
 * A failed request: the HTTP status code (or -1 when no response came) and a message.
 */
public class NetworkError extends GenericError {

    public NetworkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorDetails() {
        return "Error " + errorCode + ": " + errorMessage;
    }
}
