package com.torvibex.script.icode;

import com.torvibex.script.ScriptException;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.model.ObjectBoolean;
import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectInt64;
import com.torvibex.script.model.ObjectList;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.runtime.InstructionProcessor;

import java.util.List;

/**
 * One instruction of a parsed function body: an expression, which gives a value, or a statement, which
 * gives null when it completes and the returned value when it ends the function (a return).
 */
public abstract class Instruction {

    private final String position;

    /**
     * @param position the source position, "file:line"
     */
    protected Instruction(String position) {
        this.position = position;
    }

    /**
     * @return the source position, "file:line"
     */
    public final String getPosition() {
        return position;
    }

    /**
     * Runs the instruction.
     *
     * @param processor the processor running the script
     * @return the value of an expression; for a statement null, or the value a return gives back
     */
    public abstract ObjectModel execute(InstructionProcessor processor);

    /** @return the Java value of a condition, which must be a Boolean */
    static boolean condition(ObjectModel value) {
        if (!(value instanceof ObjectBoolean))
            throw new IllegalArgumentException("A condition must be Boolean, not " + value.getType());
        return ((ObjectBoolean) value).get();
    }

    /** @return the values of the argument expressions */
    static ObjectModel[] evaluate(InstructionProcessor processor, Instruction[] expressions) {
        ObjectModel[] values = new ObjectModel[expressions.length];

        for (int index = 0; index < values.length; index++) {
            values[index] = expressions[index].execute(processor);
        }
        return values;
    }

    /** A literal value. */
    public static final class Literal extends Instruction {
        private final ObjectModel value;

        /** Creates the instruction at the given source position. */
        public Literal(String position, ObjectModel value) {
            super(position);
            this.value = value;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            return value;
        }
    }

    /** A list literal: "[a, b]". */
    public static final class ListLiteral extends Instruction {
        private final Instruction[] elements;

        /** Creates the instruction at the given source position. */
        public ListLiteral(String position, Instruction[] elements) {
            super(position);
            this.elements = elements;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            ObjectList list = new ObjectList();

            for (ObjectModel element : evaluate(processor, elements)) {
                list.add(element);
            }
            return list;
        }
    }

    /** The value of a variable. */
    public static final class Variable extends Instruction {
        private final String name;

        /** Creates the instruction at the given source position. */
        public Variable(String position, String name) {
            super(position);
            this.name = name;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            return processor.getVariable(name);
        }
    }

    /** A unary operation: "!" or "-". */
    public static final class Unary extends Instruction {
        private final String operator;
        private final Instruction operand;

        /** Creates the instruction at the given source position. */
        public Unary(String position, String operator, Instruction operand) {
            super(position);
            this.operator = operator;
            this.operand = operand;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            ObjectModel value = operand.execute(processor);

            if (operator.equals("!")) return ObjectBoolean.valueOf(!condition(value));
            if (value instanceof ObjectInt32) return new ObjectInt32(-((ObjectInt32) value).get());
            if (value instanceof ObjectInt64) return new ObjectInt64(-((ObjectInt64) value).get());
            throw new IllegalArgumentException("Operator '-' is not defined for " + value.getType());
        }
    }

    /** A binary operation; "&amp;&amp;" and "||" evaluate their right side only when needed. */
    public static final class Binary extends Instruction {
        private final String operator;
        private final Instruction left, right;

        /** Creates the instruction at the given source position. */
        public Binary(String position, String operator, Instruction left, Instruction right) {
            super(position);
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            if (operator.equals("&&") || operator.equals("||")) {
                boolean first = condition(left.execute(processor));
                if (first == operator.equals("||")) return ObjectBoolean.valueOf(first);
                return ObjectBoolean.valueOf(condition(right.execute(processor)));
            }
            return operate(left.execute(processor), right.execute(processor));
        }

        private ObjectModel operate(ObjectModel a, ObjectModel b) {
            /* Equality for every type, concatenation when a side is a String. */
            if (operator.equals("==")) return ObjectBoolean.valueOf(same(a, b));
            if (operator.equals("!=")) return ObjectBoolean.valueOf(!same(a, b));
            if (operator.equals("+") && (a instanceof ObjectString || b instanceof ObjectString))
                return new ObjectString(a.asString() + b.asString());

            /* Integer arithmetic, in Int64 as soon as one side is Int64. */
            if (isInteger(a) && isInteger(b)) {
                long x = toLong(a), y = toLong(b);
                boolean wide = a instanceof ObjectInt64 || b instanceof ObjectInt64;
                switch (operator) {
                    case "<":  return ObjectBoolean.valueOf(x < y);
                    case "<=": return ObjectBoolean.valueOf(x <= y);
                    case ">":  return ObjectBoolean.valueOf(x > y);
                    case ">=": return ObjectBoolean.valueOf(x >= y);
                    case "+":  return integer(x + y, wide);
                    case "-":  return integer(x - y, wide);
                    case "*":  return integer(x * y, wide);
                    case "/":  return integer(x / y, wide);
                    case "%":  return integer(x % y, wide);
                    default:   break;
                }
            }
            throw new IllegalArgumentException("Operator '" + operator + "' is not defined for " + a.getType() + " and " + b.getType());
        }

        private static boolean same(ObjectModel a, ObjectModel b) {
            return isInteger(a) && isInteger(b) ? toLong(a) == toLong(b) : a.equals(b);
        }

        private static boolean isInteger(ObjectModel value) {
            return value instanceof ObjectInt32 || value instanceof ObjectInt64;
        }

        private static long toLong(ObjectModel value) {
            return value instanceof ObjectInt32 ? ((ObjectInt32) value).get() : ((ObjectInt64) value).get();
        }

        private static ObjectModel integer(long value, boolean wide) {
            return wide ? new ObjectInt64(value) : new ObjectInt32((int) value);
        }
    }

    /** A call of a function of a class: "A.B.f(x)", or "f(x)" for one of the class itself. */
    public static final class StaticCall extends Instruction {
        private final String className, name;
        private final Instruction[] arguments;

        /** Creates the instruction at the given source position. */
        public StaticCall(String position, String className, String name, Instruction[] arguments) {
            super(position);
            this.className = className;
            this.name = name;
            this.arguments = arguments;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            return processor.callFunction(processor.getRuntime().getClassDeclaration(className), ObjectVoid.INSTANCE,
                    name, true, evaluate(processor, arguments));
        }
    }

    /** A call of a function on a value: "x.f(y)". */
    public static final class MemberCall extends Instruction {
        private final Instruction target;
        private final String name;
        private final Instruction[] arguments;

        /** Creates the instruction at the given source position. */
        public MemberCall(String position, Instruction target, String name, Instruction[] arguments) {
            super(position);
            this.target = target;
            this.name = name;
            this.arguments = arguments;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            ObjectModel value = target.execute(processor);
            return processor.callMember(value, name, evaluate(processor, arguments));
        }
    }

    /** A variable declaration: "Type name = value;". */
    public static final class Declare extends Instruction {
        private final GenericClassName type;
        private final String name;
        private final Instruction value;

        /** Creates the instruction at the given source position. */
        public Declare(String position, GenericClassName type, String name, Instruction value) {
            super(position);
            this.type = type;
            this.name = name;
            this.value = value;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            processor.declareVariable(name, type, value.execute(processor));
            return null;
        }
    }

    /** An assignment: "name = value;". */
    public static final class Assign extends Instruction {
        private final String name;
        private final Instruction value;

        /** Creates the instruction at the given source position. */
        public Assign(String position, String name, Instruction value) {
            super(position);
            this.name = name;
            this.value = value;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            processor.setVariable(name, value.execute(processor));
            return null;
        }
    }

    /** An expression used as a statement, for example a call. */
    public static final class Evaluate extends Instruction {
        private final Instruction expression;

        /** Creates the instruction at the given source position. */
        public Evaluate(String position, Instruction expression) {
            super(position);
            this.expression = expression;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            expression.execute(processor);
            return null;
        }
    }

    /** A block of statements: "{ ... }". Failures are reported at the statement that failed. */
    public static final class Block extends Instruction {
        private final List<Instruction> statements;

        /** Creates the instruction at the given source position. */
        public Block(String position, List<Instruction> statements) {
            super(position);
            this.statements = statements;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            for (Instruction statement : statements) {
                ObjectModel result;
                try {
                    result = statement.execute(processor);
                } catch (ScriptException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new ScriptException(statement.getPosition(), e);
                }
                if (result != null) return result;
            }
            return null;
        }
    }

    /** "if (condition) statement [else statement]". */
    public static final class If extends Instruction {
        private final Instruction condition, then, otherwise;

        /** Creates the instruction at the given source position. */
        public If(String position, Instruction condition, Instruction then, Instruction otherwise) {
            super(position);
            this.condition = condition;
            this.then = then;
            this.otherwise = otherwise;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            if (condition(condition.execute(processor))) return then.execute(processor);
            return otherwise != null ? otherwise.execute(processor) : null;
        }
    }

    /** "while (condition) statement". */
    public static final class While extends Instruction {
        private final Instruction condition, body;

        /** Creates the instruction at the given source position. */
        public While(String position, Instruction condition, Instruction body) {
            super(position);
            this.condition = condition;
            this.body = body;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            while (condition(condition.execute(processor))) {
                ObjectModel result = body.execute(processor);
                if (result != null) return result;
            }
            return null;
        }
    }

    /** "return [value];". */
    public static final class Return extends Instruction {
        private final Instruction value;

        /** Creates the instruction at the given source position. */
        public Return(String position, Instruction value) {
            super(position);
            this.value = value;
        }

        @Override
        public ObjectModel execute(InstructionProcessor processor) {
            return value != null ? value.execute(processor) : ObjectVoid.INSTANCE;
        }
    }
}
