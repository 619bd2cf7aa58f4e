package com.garlevel.omni.jts.security;

import java.util.Base64;

/**
 * Encodes the secrets that the JTS server keeps in its tables, so that none is stored in clear.
 */
public class JTSSecurity {

    /**
     * @param data the secret
     * @return the secret encoded
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * @param data a secret given by encode
     * @return the secret
     */
    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
