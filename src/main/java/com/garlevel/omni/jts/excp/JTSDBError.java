package com.garlevel.omni.jts.excp;

/**
 * Messages of the JTS server's database errors.
 */
public class JTSDBError {

    /**
     * @param errorCode error code of the JTS server
     * @return the message of the error
     */
    public static String getMessage(int errorCode) {
        switch (errorCode) {
            case 60062:
                return "The account name is already registered for a site.";
            default:
                return "JTS database error " + errorCode;
        }
    }
}
