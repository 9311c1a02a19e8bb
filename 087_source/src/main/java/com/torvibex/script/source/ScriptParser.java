/*
 * Turns script text into ClassDeclaration objects in two passes. The constructor splits the whole
 * text into tokens that end with one END token, and a recursive-descent parser then walks them
 * with a single position cursor. While parsing, className holds the class being read, so that
 * unqualified calls can name it. The variables set holds the names declared so far in the current
 * function, and it decides whether a name starts a declaration, an assignment, a variable read or
 * a static call. parse reads whole sources of classes, and parseDeclaration reads one function
 * header without a body.
 */
package com.torvibex.script.source;

import com.torvibex.script.ScriptException;
import com.torvibex.script.icode.Instruction;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.model.ObjectBoolean;
import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectInt64;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses script sources into class declarations whose function bodies are instructions.
 * <pre>
 * class Demo.Example {
 *     function static Int32 main(System.Arguments arguments) {
 *         List&lt;String&gt; names = ["a", "b"];
 *         Int32 count = 0;
 *         while (count &lt; names.size()) { System.Console.print(names.get(count)); count = count + 1; }
 *         return count;
 *     }
 * }
 * </pre>
 * Statements: declarations with a first value, assignments, if/else, while, return and calls. Calls are
 * "f(x)" (same class), "A.B.f(x)" (static function of class A.B) and "value.f(x)" (instance function).
 * Literals: integers (Int32, Int64 with an "L" suffix), "strings", true, false, void and [lists].
 * Script functions are static; instance functions belong to native classes.
 */
public final class ScriptParser {

    /**
     * Token kinds. END is added once after the last token, and peek never moves past it.
     */
    private static final int NAME = 0, NUMBER = 1, STRING = 2, SYMBOL = 3, END = 4;
    /**
     * Two-character symbols come first because the first prefix match wins: with "<" listed first,
     * "<=" would be read as "<" and then "=".
     */
    private static final String[] SYMBOLS = { "&&", "||", "==", "!=", "<=", ">=", "(", ")", "{", "}", "[", "]",
            ",", ";", ".", "=", "<", ">", "+", "-", "*", "/", "%", "!" };
    /**
     * isName rejects these words, so they cannot name variables, functions or class parts, while
     * accept still matches them as words.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("class", "function", "static", "if",
            "else", "while", "return", "true", "false", "void"));

    /** One token, with its line. */
    private static final class Token {
        final int kind;
        final String text;
        final int line;

        Token(int kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }
    }

    private final String filename;
    private final List<Token> tokens;
    private int position;
    /**
     * Set by parseClasses before each class body; it stays null in parseDeclaration, where no body
     * is parsed.
     */
    private String className;
    /**
     * Replaced at each function header and never trimmed at block ends, so a name declared in an
     * inner block stays known, and taken, until the function ends.
     */
    private Set<String> variables = new HashSet<>();

    private ScriptParser(String filename, String text) {
        this.filename = filename;
        // Tokenizing in the constructor reports bad characters and unclosed strings or comments
        // before any parsing starts.
        this.tokens = tokenize(text);
    }

    /**
     * Parses a script source.
     *
     * @param source the source
     * @return the classes it declares
     */
    public static List<ClassDeclaration> parse(SourceFile source) {
        return new ScriptParser(source.getFilename(), source.getText()).parseClasses();
    }

    /**
     * Parses a function declaration without body, for example "function static Void close()".
     *
     * @param text the declaration
     * @return the declaration
     */
    public static FunctionDeclaration parseDeclaration(String text) {
        ScriptParser parser = new ScriptParser("declaration", text);
        // Without a body the function need not be static, and expectEnd rejects trailing text;
        // "function static Void close()" gives a static Void function close with no parameters.
        FunctionDeclaration declaration = parser.parseFunction(false);
        parser.expectEnd();
        return declaration;
    }

    // ************************************************************************
    // TOKENS
    // ************************************************************************

    private List<Token> tokenize(String text) {
        List<Token> list = new ArrayList<>();
        int line = 1, index = 0, length = text.length();

        while (index < length) {
            char c = text.charAt(index);
            int start = index;

            // Newlines are handled before the general whitespace case, which would also match
            // them, so that the line number advances.
            if (c == '\n') {
                line++;
                index++;
            } else if (Character.isWhitespace(c)) {
                index++;
            } else if (text.startsWith("//", index)) {
                while (index < length && text.charAt(index) != '\n') index++;
            } else if (text.startsWith("/*", index)) {
                int end = text.indexOf("*/", index + 2);
                if (end < 0) throw error(line, "Comment is not closed");
                // Newlines inside the comment are counted, so later tokens keep their right line.
                for (; index < end; index++) if (text.charAt(index) == '\n') line++;
                index = end + 2;
            } else if (Character.isJavaIdentifierStart(c)) {
                while (index < length && Character.isJavaIdentifierPart(text.charAt(index))) index++;
                // Keywords are read as NAME tokens too; KEYWORDS only tells them apart later.
                list.add(new Token(NAME, text.substring(start, index), line));
            } else if (Character.isDigit(c)) {
                while (index < length && Character.isDigit(text.charAt(index))) index++;
                // Only an upper-case L suffix belongs to the number: "12l" gives NUMBER "12" then
                // NAME "l", and "3x" gives "3" then "x".
                if (index < length && text.charAt(index) == 'L') index++;
                list.add(new Token(NUMBER, text.substring(start, index), line));
            } else if (c == '"') {
                /* String literal with \" \\ \n \t escapes. */
                StringBuilder value = new StringBuilder();
                for (index++; ; index++) {
                    if (index >= length || text.charAt(index) == '\n') throw error(line, "String is not closed");
                    char s = text.charAt(index);
                    if (s == '"') break;
                    if (s == '\\' && index + 1 < length) {
                        char e = text.charAt(++index);
                        // \n and \t map to newline and tab; any other escaped character is kept as
                        // it is, so \" gives a quote and \\ a backslash.
                        s = e == 'n' ? '\n' : e == 't' ? '\t' : e;
                    }
                    value.append(s);
                }
                index++;
                list.add(new Token(STRING, value.toString(), line));
            } else {
                String symbol = null;
                for (String candidate : SYMBOLS) {
                    if (text.startsWith(candidate, index)) {
                        symbol = candidate;
                        break;
                    }
                }
                if (symbol == null) throw error(line, "Unexpected character '" + c + "'");
                index += symbol.length();
                list.add(new Token(SYMBOL, symbol, line));
            }
        }
        // END carries the last line, so "found 'end of source'" errors point at the end of the
        // text.
        list.add(new Token(END, "end of source", line));
        return list;
    }

    private ScriptException error(int line, String message) {
        return new ScriptException(filename + ":" + line + ": " + message);
    }

    private Token peek(int ahead) {
        // Clamping returns END for any lookahead beyond the last token; declare uses peek(-1) to
        // reach the name token just consumed.
        return tokens.get(Math.min(position + ahead, tokens.size() - 1));
    }

    private String where(Token token) {
        return filename + ":" + token.line;
    }

    private boolean isSymbol(Token token, String symbol) {
        return token.kind == SYMBOL && token.text.equals(symbol);
    }

    private boolean isName(Token token) {
        return token.kind == NAME && !KEYWORDS.contains(token.text);
    }

    private boolean accept(String symbolOrKeyword) {
        Token token = peek(0);
        // Matching NAME tokens by text lets the same method consume keywords such as "if" and
        // "static".
        if ((token.kind == SYMBOL || token.kind == NAME) && token.text.equals(symbolOrKeyword)) {
            position++;
            return true;
        }
        return false;
    }

    private Token expect(String symbolOrKeyword) {
        // The token is taken before accept, so the message shows what was found in the expected
        // token's place.
        Token token = peek(0);
        if (!accept(symbolOrKeyword))
            throw error(token.line, "Expected '" + symbolOrKeyword + "' but found '" + token.text + "'");
        return token;
    }

    private String expectName() {
        Token token = peek(0);
        if (!isName(token)) throw error(token.line, "Expected a name but found '" + token.text + "'");
        position++;
        return token.text;
    }

    private void expectEnd() {
        Token token = peek(0);
        if (token.kind != END) throw error(token.line, "Unexpected '" + token.text + "'");
    }

    // ************************************************************************
    // CLASSES AND FUNCTIONS
    // ************************************************************************

    private List<ClassDeclaration> parseClasses() {
        List<ClassDeclaration> classes = new ArrayList<>();

        // Every top-level item must be a class; anything else fails in expect("class").
        while (peek(0).kind != END) {
            expect("class");
            // Set before the functions are read, so that their unqualified calls resolve to this
            // class.
            className = parseQualifiedName();
            ClassDeclaration type = new ClassDeclaration(className);
            expect("{");
            while (!accept("}")) {
                type.addFunction(parseFunction(true));
            }
            classes.add(type);
        }
        return classes;
    }

    private FunctionDeclaration parseFunction(boolean withBody) {
        Token start = expect("function");
        boolean isStatic = accept("static");
        GenericClassName returnType = parseType();
        String name = expectName();
        List<GenericClassName> types = new ArrayList<>();
        List<String> names = new ArrayList<>();

        /* Parameters are the first variables of the function. */
        variables = new HashSet<>();
        expect("(");
        if (!accept(")")) {
            do {
                types.add(parseType());
                // Parameters go through declare, so two parameters with one name, as in "f(Int32
                // a, Int32 a)", fail.
                names.add(declare(expectName()));
            } while (accept(","));
            expect(")");
        }

        Instruction body = null;
        if (withBody) {
            if (!isStatic) throw error(start.line, "Function '" + name + "' must be static: only native classes have instance functions");
            body = parseBlock();
        }
        return new FunctionDeclaration(isStatic, returnType, name, types.toArray(new GenericClassName[0]),
                names.toArray(new String[0]), body);
    }

    private String declare(String name) {
        // Names must be unique across the whole function, parameters included.
        if (!variables.add(name)) throw error(peek(-1).line, "Variable '" + name + "' is already declared");
        return name;
    }

    private String parseQualifiedName() {
        StringBuilder name = new StringBuilder(expectName());
        // A dot is taken only when a non-keyword name follows, so "A.B" joins into one name while
        // any other dot is left for the caller.
        while (isSymbol(peek(0), ".") && isName(peek(1))) {
            position++;
            name.append('.').append(expectName());
        }
        return name.toString();
    }

    private GenericClassName parseType() {
        String name = parseQualifiedName();
        List<GenericClassName> arguments = new ArrayList<>();

        // Type arguments nest: "Map<String,List<Int32>>" gives one name with two arguments, the
        // second itself generic, since ">>" is read as two ">" tokens.
        if (accept("<")) {
            do {
                arguments.add(parseType());
            } while (accept(","));
            expect(">");
        }
        return new GenericClassName(name, arguments.toArray(new GenericClassName[0]));
    }

    // ************************************************************************
    // STATEMENTS
    // ************************************************************************

    private Instruction parseBlock() {
        Token start = expect("{");
        List<Instruction> statements = new ArrayList<>();

        while (!accept("}")) {
            statements.add(parseStatement());
        }
        return new Instruction.Block(where(start), statements);
    }

    private Instruction parseStatement() {
        Token start = peek(0);
        String at = where(start);

        if (isSymbol(start, "{")) return parseBlock();
        if (accept("if")) {
            expect("(");
            Instruction condition = parseExpression();
            expect(")");
            Instruction then = parseStatement();
            // The inner if reads any "else" first, so an else belongs to the nearest if.
            return new Instruction.If(at, condition, then, accept("else") ? parseStatement() : null);
        }
        if (accept("while")) {
            expect("(");
            Instruction condition = parseExpression();
            expect(")");
            return new Instruction.While(at, condition, parseStatement());
        }
        if (accept("return")) {
            // "return;" gives a null value, which is passed to Return as it is.
            Instruction value = isSymbol(peek(0), ";") ? null : parseExpression();
            expect(";");
            return new Instruction.Return(at, value);
        }

        /* A declaration is a type followed by a new name; else go back and read an expression. */
        if (isName(start) && !variables.contains(start.text)) {
            // Worked cases: "Int32 count = 0;" reads type Int32 then the new name count, a
            // declaration. "f(x);" reads type f, sees "(" instead of a name and rewinds to parse a
            // call. "a < b;" fails inside parseType at ";", the error is caught, and it rewinds
            // too.
            int mark = position;
            GenericClassName type;
            try {
                type = parseType();
            } catch (ScriptException e) {
                type = null;
            }
            if (type != null && isName(peek(0))) {
                String name = declare(expectName());
                expect("=");
                Instruction value = parseExpression();
                expect(";");
                return new Instruction.Declare(at, type, name, value);
            }
            position = mark;
        }
        // Assignment needs a declared name followed by "=". With x undeclared, "x = 1;" falls
        // through to the expression and fails as "Unknown variable 'x'".
        if (isName(start) && variables.contains(start.text) && isSymbol(peek(1), "=")) {
            position += 2;
            Instruction value = parseExpression();
            expect(";");
            return new Instruction.Assign(at, start.text, value);
        }
        Instruction expression = parseExpression();
        expect(";");
        // Any expression may stand alone, e.g. "f(x);" or even "1 + 2;".
        return new Instruction.Evaluate(at, expression);
    }

    // ************************************************************************
    // EXPRESSIONS, BY INCREASING PRECEDENCE
    // ************************************************************************

    private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", "<=", ">", ">=" },
            { "+", "-" }, { "*", "/", "%" } };

    private Instruction parseExpression() {
        // LEVELS lists operators from loosest to tightest binding, so parseBinary(0) starts at
        // "||".
        return parseBinary(0);
    }

    private Instruction parseBinary(int level) {
        if (level == LEVELS.length) return parseUnary();

        Instruction left = parseBinary(level + 1);
        for (boolean found = true; found; ) {
            found = false;
            for (String operator : LEVELS[level]) {
                Token token = peek(0);
                if (isSymbol(token, operator)) {
                    position++;
                    // The right side is read one level tighter, so another operator of this level
                    // is left for the loop: "10 - 3 - 2" becomes (10 - 3) - 2 = 5, and "1 + 2 * 3"
                    // becomes 1 + (2 * 3) because "*" sits a level deeper.
                    left = new Instruction.Binary(where(token), operator, left, parseBinary(level + 1));
                    found = true;
                    break;
                }
            }
        }
        return left;
    }

    private Instruction parseUnary() {
        Token token = peek(0);

        if (isSymbol(token, "!") || isSymbol(token, "-")) {
            position++;
            // Prefix operators nest by recursion and bind tighter than any binary operator, but
            // they take a whole call chain: "-x.f()" negates the result of x.f(). "-5" negates the
            // literal 5, so "-2147483648" fails because 2147483648 does not fit an Int32.
            return new Instruction.Unary(where(token), token.text, parseUnary());
        }

        /* Instance calls follow any value: "x.f(y).g()". */
        Instruction value = parsePrimary();
        while (isSymbol(peek(0), ".")) {
            Token dot = peek(0);
            position++;
            String name = expectName();
            // Each ".name(...)" wraps the value so far; a dot must be followed by a name and an
            // argument list.
            value = new Instruction.MemberCall(where(dot), value, name, parseArguments());
        }
        return value;
    }

    private Instruction parsePrimary() {
        Token token = peek(0);
        String at = where(token);

        switch (token.kind) {
            case NUMBER:
                position++;
                // The L is stripped before parsing, so "5L" gives the Int64 5.
                if (token.text.endsWith("L"))
                    return new Instruction.Literal(at, new ObjectInt64(Long.parseLong(token.text.substring(0, token.text.length() - 1))));
                try {
                    return new Instruction.Literal(at, new ObjectInt32(Integer.parseInt(token.text)));
                } catch (NumberFormatException e) {
                    // E.g. "3000000000" is past the Int32 maximum of 2147483647 and is rejected
                    // with a hint to write "3000000000L".
                    throw error(token.line, "Number " + token.text + " is too large for Int32; write " + token.text + "L");
                }
            case STRING:
                position++;
                return new Instruction.Literal(at, new ObjectString(token.text));
            default:
                break;
        }
        if (accept("true")) return new Instruction.Literal(at, ObjectBoolean.TRUE);
        if (accept("false")) return new Instruction.Literal(at, ObjectBoolean.FALSE);
        if (accept("void")) return new Instruction.Literal(at, ObjectVoid.INSTANCE);
        if (accept("(")) {
            Instruction value = parseExpression();
            expect(")");
            return value;
        }
        // "[]" gives an empty list; a trailing comma, as in "[1,]", fails on "]" where another
        // expression is expected.
        if (accept("[")) {
            List<Instruction> elements = new ArrayList<>();
            if (!accept("]")) {
                do {
                    elements.add(parseExpression());
                } while (accept(","));
                expect("]");
            }
            return new Instruction.ListLiteral(at, elements.toArray(new Instruction[0]));
        }
        // Variables are checked before calls, so a declared name followed by "(" is read as the
        // variable, and the "(" then fails where ";" is expected.
        if (isName(token) && variables.contains(token.text)) {
            position++;
            return new Instruction.Variable(at, token.text);
        }
        if (isName(token)) {
            /* "f(x)" calls a function of this class, "A.B.f(x)" one of class A.B. */
            String name = parseQualifiedName();
            // A name that is neither a known variable nor followed by "(" is reported as an
            // unknown variable.
            if (!isSymbol(peek(0), "(")) throw error(token.line, "Unknown variable '" + name + "'");
            int dot = name.lastIndexOf('.');
            // The name is split at its last dot: "System.Console.print" calls print of class
            // "System.Console", while "f" calls f of the class being parsed.
            String type = dot < 0 ? className : name.substring(0, dot);
            return new Instruction.StaticCall(at, type, name.substring(dot + 1), parseArguments());
        }
        throw error(token.line, "Unexpected '" + token.text + "'");
    }

    /**
     * Same shape as a list literal: "()" for no arguments, otherwise expressions separated by
     * commas, with no trailing comma.
     */
    private Instruction[] parseArguments() {
        List<Instruction> arguments = new ArrayList<>();

        expect("(");
        if (!accept(")")) {
            do {
                arguments.add(parseExpression());
            } while (accept(","));
            expect(")");
        }
        return arguments.toArray(new Instruction[0]);
    }
}
