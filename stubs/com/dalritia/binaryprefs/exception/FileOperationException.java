// Stand-in for the binaryprefs library (not served by Maven Central): a failed preferences file task.
package com.dalritia.binaryprefs.exception;

public final class FileOperationException extends RuntimeException {

    public FileOperationException(Throwable cause) {
        super(cause);
    }
}
