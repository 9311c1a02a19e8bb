package com.torvibex.orbit.core.functions;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.objects.StandardObjectFunctions;
import com.torvibex.orbit.core.functions.spatial.StandardSpatialFunctions;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Strings;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the registered attribute function libraries (registered by class name, usually by their
 * extension) beside the standard object and spatial functions, and finds functions by name.
 */
public final class AttributeFunctionManager {
    private static final ArrayList<AttributeFunctionLibrary> libraries = new ArrayList<AttributeFunctionLibrary>();
    private static final AttributeFunctionLibrary objectFunctions = new StandardObjectFunctions();
    private static final AttributeFunctionLibrary spatialFunctions = new StandardSpatialFunctions();

    private AttributeFunctionManager() {
    }

    /**
     * Registers a library by class name; the class needs a public constructor without arguments.
     * A library already registered is not added twice.
     * @param className the library class name
     * @throws Exception when the class cannot be loaded or created
     */
    public static void addLibrary(String className) throws Exception {
        synchronized (libraries) {
            for (AttributeFunctionLibrary library : libraries)
                if (library.getClass().getName().equals(className))
                    return;
            Object library = Class.forName(className).getDeclaredConstructor().newInstance();
            libraries.add((AttributeFunctionLibrary)library);
        }
        Message.print("AttributeFunctionManager", "Added attribute function library " + className);
    }

    /**
     * Unregisters a library by class name; an unknown name is ignored.
     * @param className the library class name
     */
    public static void removeLibrary(String className) {
        synchronized (libraries) {
            for (int i = libraries.size() - 1; i >= 0; i--)
                if (libraries.get(i).getClass().getName().equals(className))
                    libraries.remove(i);
        }
    }

    /* The registered libraries followed by the standard ones. */
    private static AttributeFunctionLibrary[] allLibraries() {
        synchronized (libraries) {
            ArrayList<AttributeFunctionLibrary> all = new ArrayList<AttributeFunctionLibrary>(libraries);
            all.add(objectFunctions);
            all.add(spatialFunctions);
            return all.toArray(new AttributeFunctionLibrary[0]);
        }
    }

    /**
     * Creates a function of any registered or standard library.
     * @param name the function name, compared ignoring case
     * @return the function, or null when no library knows it
     */
    public static AttributeFunction createFunction(String name) {
        return createFunctionFrom(name, allLibraries());
    }

    /**
     * Creates a function from the first of the given libraries that knows it.
     * @param name the function name
     * @param functionLibraries the libraries
     * @return the function, or null
     */
    public static AttributeFunction createFunctionFrom(String name, AttributeFunctionLibrary[] functionLibraries) {
        if (name == null || functionLibraries == null)
            return null;
        for (AttributeFunctionLibrary library : functionLibraries) {
            AttributeFunction function = library.createFunction(name.trim());
            if (function != null)
                return function;
        }
        return null;
    }

    /**
     * Runs the one-time functions of every registered library on an object.
     * @throws Exception when a library fails
     */
    public static void checkOneTimeFunctions(DataSet dataSet, ModelDefinition modelDefinition, Model model, SpatialInformationObject object) throws Exception {
        AttributeFunctionLibrary[] list;
        synchronized (libraries) {
            list = libraries.toArray(new AttributeFunctionLibrary[0]);
        }
        for (AttributeFunctionLibrary library : list)
            if (library instanceof OneTimeFunctionLibrary)
                ((OneTimeFunctionLibrary)library).checkOneTimeFunctions(dataSet, modelDefinition, model, object);
    }

    /* The libraries chosen by the three flags. */
    private static ArrayList<AttributeFunctionLibrary> select(boolean attributeFunctions, boolean objectFunctions2, boolean spatialFunctions2) {
        ArrayList<AttributeFunctionLibrary> list = new ArrayList<AttributeFunctionLibrary>();
        if (attributeFunctions) {
            synchronized (libraries) {
                list.addAll(libraries);
            }
        }
        if (objectFunctions2)
            list.add(objectFunctions);
        if (spatialFunctions2)
            list.add(spatialFunctions);
        return list;
    }

    /**
     * Lists the functions as holders of their formula ("Name()"), titled by name and sorted by
     * name ignoring case.
     * @param attributeFunctions include the registered libraries
     * @param objectFunctions2 include the standard object functions
     * @param spatialFunctions2 include the standard spatial functions
     * @return the holders
     */
    public static List<ItemHolder> getSortedList(boolean attributeFunctions, boolean objectFunctions2, boolean spatialFunctions2) {
        ArrayList<ItemHolder> holders = new ArrayList<ItemHolder>();
        for (AttributeFunctionLibrary library : select(attributeFunctions, objectFunctions2, spatialFunctions2)) {
            for (FunctionDefinition definition : library.getFunctionDefinitions())
                holders.add(new ItemHolder(definition.getName() + "()", definition.getName(), definition.getDescription()));
        }
        Collections.sort(holders, new Comparator<ItemHolder>() {
            public int compare(ItemHolder h1, ItemHolder h2) {
                return Strings.compareToIgnoreCase(h1.getTitle(), h2.getTitle());
            }
        });
        return holders;
    }

    /**
     * Gives the result type of the function of a formula.
     * @param formula the formula, "Name(...)" or "Name"
     * @param attributeFunctions search the registered libraries
     * @param objectFunctions2 search the standard object functions
     * @param spatialFunctions2 search the standard spatial functions
     * @param defaultType returned when no function matches
     * @return the attribute type code
     */
    public static int getAttributeTypeOfFunction(String formula, boolean attributeFunctions, boolean objectFunctions2, boolean spatialFunctions2, int defaultType) {
        if (formula == null)
            return defaultType;
        String name = formula.trim();
        int open = name.indexOf('(');
        if (open >= 0)
            name = name.substring(0, open).trim();
        for (AttributeFunctionLibrary library : select(attributeFunctions, objectFunctions2, spatialFunctions2)) {
            for (FunctionDefinition definition : library.getFunctionDefinitions())
                if (Strings.equalsIgnoreCase(definition.getName(), name))
                    return definition.getResultType();
        }
        return defaultType;
    }
}
