/*
 * Exception for an aborted session; it extends S3270EmulatorException, so any handler catching
 * that type also catches this one.
 */
package io.github.zenlelia.terminus3270.exceptions;

public class SessionAbortedException extends S3270EmulatorException {

    private static final long serialVersionUID = 1L;

    public SessionAbortedException(String message) {
        super(message);
    }

    public SessionAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
}
