package com.telrobex.iap.play_v3;

/** Exception thrown when something went wrong with in-app billing. */
public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    IabResult mResult;

    /**
     * The message comes from the result, and no cause is attached.
     */
    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must not be null, because its message is read here.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult of the failed operation. */
    public IabResult getResult() {
        return mResult;
    }
}
