/*
 * Base type for errors that carry a numeric code and a message, with subclasses supplying the
 * detail text.
 */
package com.zalteza.zapr.basesdk.net;

public abstract class GenericError {
    public int errorCode;

    public String errorMessage;

    public abstract String getErrorDetails();
}
