/*
 * Unchecked wrapper that lets builder and factory code rethrow checked JCA exceptions such as
 * NoSuchAlgorithmException without declaring them.
 */
package se.pelrabex.certificates.exception;

public class WrappingSecurityException extends RuntimeException {

    public WrappingSecurityException() {
    }

    public WrappingSecurityException(String message) {
        super(message);
    }

    public WrappingSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappingSecurityException(Throwable cause) {
        super(cause);
    }
}
