package com.evtero.listas.kan;

/**
 * The outcome of a billing operation: a response code (0 is OK) and a message.
 */
public class IabResult {
    public static final int RESPONSE_OK = 0;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() { return mResponse == RESPONSE_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String getMessage() { return mMessage; }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
