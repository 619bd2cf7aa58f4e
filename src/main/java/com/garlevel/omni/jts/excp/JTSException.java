package com.garlevel.omni.jts.excp;

/**
 * Exception of the JTS server, with its error code.
 */
public class JTSException extends Exception {

    private final int errorCode;

    public JTSException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code of the JTS server
     */
    public int getErrorCode() {
        return errorCode;
    }
}
