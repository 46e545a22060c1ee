/*
 * Stand-in for the OpenInstall attribution SDK (not served here): why a request for install or
 * wake-up data failed.
 */
package com.fm.openinstall.model;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public boolean isFailure() {
        return message != null;
    }

    @Override
    public String toString() {
        return "Error{" + message + "}";
    }
}
