/*
 * Raised when s3270 cannot start, on error replies, for labels not on the screen, and for lost or
 * absent connections; the message carries s3270's reply text where there is one.
 */
package io.github.zenlelia.terminus3270.exceptions;

/**
 * Unchecked, so the viewer's Runnable, Consumer and Function callbacks can raise it.
 */
public class S3270EmulatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public S3270EmulatorException(String message) {
        super(message);
    }

    public S3270EmulatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
