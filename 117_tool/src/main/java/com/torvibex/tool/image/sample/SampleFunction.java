package com.torvibex.tool.image.sample;

/**
 * A function of the samples at a pixel of one or more rasters, as parsed by
 * {@link ExpressionParser}. A result computed from a missing-data or background sample is a
 * missing-data sample, as is a result that is not a number.
 */
public abstract class SampleFunction {

    /**
     * Evaluates the function.
     * @param context the rasters and the pixel.
     * @param result receives the result.
     */
    public abstract void evaluate(SampleFunctionContext context, SampleValue result);
}
