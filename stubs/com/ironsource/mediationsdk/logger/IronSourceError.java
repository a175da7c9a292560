// Stand-in for the IronSource ads SDK's IronSourceError (vendor SDK, needs its ad servers): code and message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "IronSourceError " + errorCode + ": " + errorMessage;
    }
}
