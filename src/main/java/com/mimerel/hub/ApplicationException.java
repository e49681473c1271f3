/*
 * Wraps either a plain message or a list of underlying exceptions, and getMessage reports the
 * message when one was given, otherwise the list's string form.
 */
package com.mimerel.hub;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ApplicationException extends Exception {

    private final List<Exception> errors;

    public ApplicationException(List<Exception> errors) {
        this.errors = errors;
    }

    public ApplicationException(IOException e) {
        // A single IOException becomes a one-element list, so getMessage prints it like the list
        // case.
        this.errors = Arrays.asList(e);
    }

    public ApplicationException(String message) {
        super(message);
        this.errors = null;
    }

    @Override
    public String getMessage() {
        if (super.getMessage() != null) {
            return super.getMessage();
        }
        return errors.toString();
    }

}
