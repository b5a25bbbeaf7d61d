package net.obretro.purchase.googleplay.util;

/**
 * Part of the Google Play in-app billing stand-in (the store can't be had here): the outcome of one
 * billing operation. Response 0 is success, as in the store's own codes.
 */
public class BillingResult {

    static final int OK = 0;
    static final int ERROR = 6;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
