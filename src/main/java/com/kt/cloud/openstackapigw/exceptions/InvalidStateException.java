/*
 * Unchecked exception holding only a message; callers need not declare it.
 */
package com.kt.cloud.openstackapigw.exceptions;

public class InvalidStateException extends RuntimeException {
    public InvalidStateException(String message) {
        super(message);
    }
}
