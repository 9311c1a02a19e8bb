package com.torvibex.script;

/**
 * An error in a script: a syntax error, or a failure while it runs. The message starts with the source
 * position where known ("file:line").
 */
public final class ScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public ScriptException(String message) {
        super(message);
    }

    /**
     * @param where where the failure happened: a source position or the script class
     * @param cause the failure
     */
    public ScriptException(String where, Throwable cause) {
        super(where + ": " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }
}
