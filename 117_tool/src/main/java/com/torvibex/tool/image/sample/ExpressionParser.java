/*
 * Parses an expression string by recursive descent into a tree of Constant, Sample and Apply
 * nodes, which callers evaluate once per pixel through SampleFunction.evaluate. parse starts at
 * sum, which calls product, then power, unary and primary, so each level binds tighter than the
 * one above it. All the parsing methods share one cursor, pos, which accept, expect and the
 * scanners advance. At evaluation, Apply first fills a fresh SampleValue for each argument, then
 * computes from their values and kinds.
 */
package com.torvibex.tool.image.sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses raster expressions into {@link SampleFunction}s. An expression combines numbers,
 * samples ([ImageN] for band 0 of image N, [ImageN:B] for band B), the operators + - * / ^ and
 * parentheses, and functions, named without regard to case:
 * If(condition,then,else); and, or, xor, not; IsEqual, IsNotEqual, IsGreater, IsGreaterOrEqual,
 * IsLess, IsLessOrEqual; IsNormal, IsAbnormal, IsBackground, IsMissingValue; NRatio(a,b) is
 * (a-b)/(a+b); Min, Max; Cover (the first normal argument); Neg, Recip, Cbrt, Exp, Log (natural),
 * Sqrt, Sqr, sin, cos, tan, asin, acos, atan, sinh, cosh, tanh, DegToRad, RadToDeg, Abs, Round,
 * Floor, Ceil and Random(). Logical results are 1 (true) or 0 (false); a condition is true when
 * it is a normal sample other than 0.
 */
public final class ExpressionParser {

    private final String text;
    /**
     * Index of the next unread character; error messages report it, so a failure points near the
     * offending text.
     */
    private int pos;

    private ExpressionParser(String text) {
        this.text = text;
    }

    /**
     * @param expression the expression.
     * @return the function it describes.
     * @throws IllegalArgumentException when the expression is not valid.
     */
    public static SampleFunction parse(String expression) {
        ExpressionParser p = new ExpressionParser(expression);
        SampleFunction f = p.sum();
        p.skip();
        // Anything left after the top-level sum is an error, e.g. "1 2" parses 1, then stops at
        // '2' with "Unexpected '2'".
        if (p.pos < p.text.length()) throw p.error("Unexpected '" + p.text.charAt(p.pos) + "'");
        return f;
    }

    private IllegalArgumentException error(String message) {
        // Returned rather than thrown so call sites can write "throw error(...)" and the compiler
        // sees the branch end.
        return new IllegalArgumentException("ExpressionParser : " + message + " at " + pos + " in '" + text + "'");
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean accept(char c) {
        // Whitespace is consumed even when the character does not match, so later checks of
        // text.charAt(pos) see the next non-blank character.
        skip();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) throw error("Expected '" + c + "'");
    }

    /* sum := product (('+'|'-') product)* */
    private SampleFunction sum() {
        // Loops instead of recursing, so operators group to the left: "8-3-2" becomes (8-3)-2 = 3,
        // not 8-(3-2) = 7.
        SampleFunction f = product();
        while (true) {
            if (accept('+')) f = new Apply("+", f, product());
            else if (accept('-')) f = new Apply("-", f, product());
            else return f;
        }
    }

    /* product := power (('*'|'/') power)* */
    private SampleFunction product() {
        SampleFunction f = power();
        while (true) {
            if (accept('*')) f = new Apply("*", f, power());
            else if (accept('/')) f = new Apply("/", f, power());
            else return f;
        }
    }

    /* power := unary ('^' power)? */
    private SampleFunction power() {
        SampleFunction f = unary();
        // Recursing on the right makes ^ group to the right: "2^3^2" is 2^(3^2) = 512. Because the
        // left operand comes from unary, "-2^2" is (-2)^2 = 4, and "2^-1" gives 0.5.
        if (accept('^')) return new Apply("^", f, power());
        return f;
    }

    /* unary := ('-'|'+') unary | primary */
    private SampleFunction unary() {
        // Signs nest, so "--3" becomes neg(neg(3)) = 3; a leading '+' adds no node.
        if (accept('-')) return new Apply("neg", unary());
        if (accept('+')) return unary();
        return primary();
    }

    private SampleFunction primary() {
        skip();
        if (pos >= text.length()) throw error("Unexpected end");
        // Read after skip so the digit and letter tests below see the first non-blank character;
        // for '(' and '[' accept consumes it instead.
        char c = text.charAt(pos);
        if (accept('(')) {
            SampleFunction f = sum();
            expect(')');
            return f;
        }
        if (accept('[')) return reference();
        // Numbers carry no sign here; a minus sign is handled by unary.
        if (Character.isDigit(c) || c == '.') return number();
        if (Character.isLetter(c)) {
            int start = pos;
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) pos++;
            // Locale.ROOT keeps the lowercasing independent of the default locale, so names match
            // the lowercase cases in function regardless of the platform's language settings.
            String name = text.substring(start, pos).toLowerCase(Locale.ROOT);
            // A name must be followed by '(', so a bare word such as "pi" is an error.
            expect('(');
            List<SampleFunction> args = new ArrayList<SampleFunction>();
            // An empty list "()" gives zero arguments; function then decides whether that count is
            // allowed.
            if (!accept(')')) {
                do {
                    args.add(sum());
                } while (accept(','));
                expect(')');
            }
            return function(name, args.toArray(new SampleFunction[0]));
        }
        throw error("Unexpected '" + c + "'");
    }

    private SampleFunction number() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            // The exponent is taken only when digits follow the 'e' and optional sign: "1.5e-3"
            // reads 0.0015. For "2e", pos returns to the 'e', so the number is 2 and the 'e' is
            // reported as unexpected later.
            int mark = pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            else pos = mark;
        }
        try {
            return new Constant(Double.parseDouble(text.substring(start, pos)));
        }
        catch (NumberFormatException e) {
            throw error("Invalid number '" + text.substring(start, pos) + "'");
        }
    }

    /* reference := 'Image' digits (':' digits)? ']' */
    private SampleFunction reference() {
        skip();
        int end = text.indexOf(']', pos);
        if (end < 0) throw error("Expected ']'");
        String ref = text.substring(pos, end).trim();
        // pos moves past ']' before the content is checked, so an error reports the position after
        // the reference.
        pos = end + 1;
        String lower = ref.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("image")) throw error("Invalid image reference '" + ref + "'");
        // The prefix test is case-insensitive, but the original text is sliced; "Image" has five
        // letters.
        String rest = ref.substring(5);
        int colon = rest.indexOf(':');
        try {
            // Spaces around the numbers are allowed: "[Image2:1]" and "[ image2 : 1 ]" both give
            // image 2, band 1, and "[Image3]" gives band 0.
            int image = Integer.parseInt((colon < 0) ? rest.trim() : rest.substring(0, colon).trim());
            int band = (colon < 0) ? 0 : Integer.parseInt(rest.substring(colon + 1).trim());
            return new Sample(image, band);
        }
        catch (NumberFormatException e) {
            throw error("Invalid image reference '" + ref + "'");
        }
    }

    private SampleFunction function(String name, SampleFunction[] args) {
        int n;
        // n is the required argument count, or -1 for functions taking one or more arguments.
        switch (name) {
            case "random": n = 0; break;
            case "if": n = 3; break;
            case "and": case "or": case "min": case "max": case "cover": n = -1; break;
            case "xor": case "isequal": case "isnotequal": case "isgreater": case "isgreaterorequal": case "isless":
            case "islessorequal": case "nratio": n = 2; break;
            case "not": case "isnormal": case "isabnormal": case "isbackground": case "ismissingvalue": case "neg":
            case "recip": case "cbrt": case "exp": case "log": case "sqrt": case "sqr": case "sin": case "cos":
            case "tan": case "asin": case "acos": case "atan": case "sinh": case "cosh": case "tanh": case "degtorad":
            case "radtodeg": case "abs": case "round": case "floor": case "ceil": n = 1; break;
            default: throw error("Unknown function '" + name + "'");
        }
        // Fixed counts must match exactly: "If(1,2)" fails with "takes 3 arguments, not 2".
        if (n >= 0 && args.length != n) throw error("Function '" + name + "' takes " + n + " arguments, not " + args.length);
        // Variadic functions need at least one argument, so "Min()" is an error.
        if (n < 0 && args.length == 0) throw error("Function '" + name + "' takes arguments");
        // The lowercase name chosen here is the key that Apply.evaluate switches on.
        return new Apply(name, args);
    }

    /** A number. */
    private static final class Constant extends SampleFunction {
        private final double value;

        Constant(double value) {
            this.value = value;
        }

        @Override
        public void evaluate(SampleFunctionContext context, SampleValue result) {
            result.setValue(value);
        }
    }

    /** A sample of an image band. */
    private static final class Sample extends SampleFunction {
        private final int image;
        private final int band;

        Sample(int image, int band) {
            this.image = image;
            this.band = band;
        }

        @Override
        public void evaluate(SampleFunctionContext context, SampleValue result) {
            // The context decides the sample's kind from the special samples, so a read can give a
            // missing or background value.
            context.read(image, band, result);
        }
    }

    /** An operator or function applied to arguments. */
    private static final class Apply extends SampleFunction {
        /**
         * The lowercase function name, or one of "+", "-", "*", "/", "^" and "neg" for operators.
         */
        private final String name;
        private final SampleFunction[] args;

        Apply(String name, SampleFunction... args) {
            this.name = name;
            this.args = args;
        }

        private static double truth(boolean b) {
            return b ? 1 : 0;
        }

        private static boolean isTrue(SampleValue v) {
            // A missing or background argument counts as false even when its value is non-zero, so
            // And and Or give 0 or 1 rather than a missing result.
            return v.isNormal() && v.getValue() != 0;
        }

        @Override
        public void evaluate(SampleFunctionContext context, SampleValue result) {
            // A fresh SampleValue per argument, so nodes never share result storage.
            SampleValue[] v = new SampleValue[args.length];
            for (int i = 0; i < args.length; i++) {
                v[i] = SampleValue.create(0.0);
                // If only evaluates the branch it takes.
                if (name.equals("if") && i > 0) break;
                args[i].evaluate(context, v[i]);
            }
            switch (name) {
                case "if": {
                    if (!v[0].isNormal()) {
                        // A missing or background condition makes the result missing, keeping the
                        // condition's value.
                        result.set(v[0].getValue(), SampleValue.MISSING);
                        return;
                    }
                    // The chosen branch writes straight into result, so its kind passes through
                    // unchanged, including background.
                    args[(v[0].getValue() != 0) ? 1 : 2].evaluate(context, result);
                    return;
                }
                // These four test the kind itself, so they run before the check below, which would
                // turn a non-normal argument into a missing result.
                case "isnormal": result.setValue(truth(v[0].isNormal())); return;
                case "isabnormal": result.setValue(truth(!v[0].isNormal())); return;
                case "isbackground": result.setValue(truth(v[0].isBackground())); return;
                case "ismissingvalue": result.setValue(truth(v[0].isMissing())); return;
                case "and": {
                    boolean b = true;
                    // No short-circuit: every argument was already evaluated in the loop above.
                    for (SampleValue s : v) b &= isTrue(s);
                    result.setValue(truth(b));
                    return;
                }
                case "or": {
                    boolean b = false;
                    for (SampleValue s : v) b |= isTrue(s);
                    result.setValue(truth(b));
                    return;
                }
                case "xor": result.setValue(truth(isTrue(v[0]) != isTrue(v[1]))); return;
                case "not": result.setValue(truth(!isTrue(v[0]))); return;
                case "cover": {
                    for (SampleValue s : v) {
                        if (s.isNormal()) {
                            s.copyTo(result);
                            return;
                        }
                    }
                    // With no normal argument, the last one is copied with its kind:
                    // Cover(missing, background) gives background.
                    v[v.length - 1].copyTo(result);
                    return;
                }
                default:
                    break;
            }
            // Numeric functions: a special argument gives a missing-data result.
            for (SampleValue s : v) {
                // Any non-normal argument makes the result missing with that argument's value; a
                // background input also becomes missing.
                if (!s.isNormal()) {
                    result.set(s.getValue(), SampleValue.MISSING);
                    return;
                }
            }
            // Defaults of 0 cover Random, which has no arguments, and one-argument functions,
            // which have no b.
            double a = (v.length > 0) ? v[0].getValue() : 0;
            double b = (v.length > 1) ? v[1].getValue() : 0;
            double r;
            switch (name) {
                case "+": r = a + b; break;
                case "-": r = a - b; break;
                case "*": r = a * b; break;
                case "/": r = a / b; break;
                case "^": r = Math.pow(a, b); break;
                case "neg": r = -a; break;
                case "isequal": r = truth(a == b); break;
                case "isnotequal": r = truth(a != b); break;
                case "isgreater": r = truth(a > b); break;
                case "isgreaterorequal": r = truth(a >= b); break;
                case "isless": r = truth(a < b); break;
                case "islessorequal": r = truth(a <= b); break;
                case "nratio": r = (a - b) / (a + b); break;
                case "min": {
                    r = a;
                    // Starting from a and also visiting v[0] leaves the result unchanged, since
                    // min(a, a) is a.
                    for (SampleValue s : v) r = Math.min(r, s.getValue());
                    break;
                }
                case "max": {
                    r = a;
                    for (SampleValue s : v) r = Math.max(r, s.getValue());
                    break;
                }
                case "recip": r = 1.0 / a; break;
                case "cbrt": r = Math.cbrt(a); break;
                case "exp": r = Math.exp(a); break;
                case "log": r = Math.log(a); break;
                case "sqrt": r = Math.sqrt(a); break;
                case "sqr": r = a * a; break;
                case "sin": r = Math.sin(a); break;
                case "cos": r = Math.cos(a); break;
                case "tan": r = Math.tan(a); break;
                case "asin": r = Math.asin(a); break;
                case "acos": r = Math.acos(a); break;
                case "atan": r = Math.atan(a); break;
                case "sinh": r = Math.sinh(a); break;
                case "cosh": r = Math.cosh(a); break;
                case "tanh": r = Math.tanh(a); break;
                case "degtorad": r = Math.toRadians(a); break;
                case "radtodeg": r = Math.toDegrees(a); break;
                case "abs": r = Math.abs(a); break;
                // Math.rint rounds halves to the even neighbour: 2.5 gives 2.0 and 3.5 gives 4.0.
                case "round": r = Math.rint(a); break;
                case "floor": r = Math.floor(a); break;
                case "ceil": r = Math.ceil(a); break;
                case "random": r = Math.random(); break;
                // Reached only for a name outside both switches; the names that function and the
                // operator methods build are all handled above.
                default: throw new IllegalStateException("ExpressionParser : Unknown function '" + name + "'");
            }
            // Undefined results become missing with their raw value: 1/0 gives missing(Infinity),
            // Log(-1) gives missing(NaN), and NRatio(0,0) gives missing(NaN) from 0/0.
            if (Double.isNaN(r) || Double.isInfinite(r)) result.set(r, SampleValue.MISSING);
            else result.setValue(r);
        }
    }
}
