package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A method that runs another one backward: its forward is the reverse of the other and the
 * other way round.
 */
public final class ReverseMethod extends OperationMethod {
    private final OperationMethod method;

    /** Creates the reverse of a method. */
    public ReverseMethod(OperationMethod method) {
        super(method.getCode(), "Reverse " + method.getName(), method.getParameterList());
        this.method = method;
    }

    /** Gets the method run backward. */
    public OperationMethod getMethod() {
        return method;
    }

    @Override
    public void initialize(Operation operation) throws Exception {
        method.initialize(operation);
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) throws Exception {
        method.reverse(target, output, source, input);
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) throws Exception {
        method.forward(target, input, source, output);
    }
}
