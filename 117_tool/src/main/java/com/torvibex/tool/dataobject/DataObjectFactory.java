package com.torvibex.tool.dataobject;

import com.torvibex.tool.Classes;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Creates data objects by class name for the readers.
 */
public final class DataObjectFactory {
    private DataObjectFactory() {
    }

    /**
     * Loads a class by name, mapping renamed packages first.
     * @param className the class name
     * @return the class
     * @throws ClassNotFoundException when the class does not exist
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(Classes.checkClassName(className));
    }

    /**
     * Creates an object of a class and lets the initializer set its properties, through the
     * class's static newDataObject(I_DataObjectInitializer) method or else its constructor with
     * that argument.
     * @param objectClass the class
     * @param initializer the initializer
     * @return the object
     * @throws Exception when the class cannot be created or the initializer fails
     */
    public static I_DataObject create(Class<?> objectClass, I_DataObjectInitializer initializer) throws Exception {
        try {
            try {
                Method factory = objectClass.getMethod("newDataObject", I_DataObjectInitializer.class);
                if (Modifier.isStatic(factory.getModifiers())) {
                    return (I_DataObject) factory.invoke(null, initializer);
                }
            } catch (NoSuchMethodException e) {
                // Use the constructor.
            }
            return (I_DataObject) objectClass.getConstructor(I_DataObjectInitializer.class).newInstance(initializer);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("DataObjectFactory : Class '" + objectClass.getName()
                + "' has no constructor or newDataObject method taking an I_DataObjectInitializer", e);
        }
    }

    /**
     * Creates an array for the values of an array property: String[] for text, Object[] for
     * other primitives and variants, and for objects an array of the property's class when it
     * can be loaded, else I_DataObject[].
     * @param definition the property
     * @param length the length
     * @return the array
     */
    public static Object[] newArray(DataPropertyDefinition definition, int length) {
        String type = definition.getType();
        if (PrimitiveTypes.isPrimitive(type)) {
            return PrimitiveTypes.STRING.equals(type) ? new String[length] : new Object[length];
        }
        try {
            Class<?> c = loadClass(type);
            if (I_DataObject.class.isAssignableFrom(c)) {
                return (Object[]) Array.newInstance(c, length);
            }
        } catch (ClassNotFoundException e) {
            // The elements name their own classes.
        }
        return new I_DataObject[length];
    }
}
