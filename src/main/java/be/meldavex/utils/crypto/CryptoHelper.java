package be.meldavex.utils.crypto;

import java.security.SecureRandom;

/**
 * Shared cryptographic helpers.
 */
public class CryptoHelper {

    /**
     * Strong random source shared by the application.
     */
    public static final SecureRandom random = new SecureRandom();

    private CryptoHelper() {
    }
}
