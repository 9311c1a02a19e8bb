package com.torvibex.orbit.system.dataset.operation.change;

/**
 * Thrown when a dataset change does not fit the dataset, for example when the model or object it
 * refers to is missing.
 */
public final class DataSetChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message Description of the problem
     */
    public DataSetChangeException(String message) {
        super(message);
    }
}
