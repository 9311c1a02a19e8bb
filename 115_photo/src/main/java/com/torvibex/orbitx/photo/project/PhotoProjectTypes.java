package com.torvibex.orbitx.photo.project;

import java.util.ArrayList;

/**
 * The registered photo project types, by class name, in the order of registration.
 */
public final class PhotoProjectTypes {
    private static final ArrayList<String> TYPES = new ArrayList<>();

    private PhotoProjectTypes() {
    }

    /**
     * Registers a type once.
     *
     * @param className The name of a class implementing PhotoProject.Type, with a public
     *        constructor without arguments.
     */
    public static void addType(String className) {
        synchronized (TYPES) {
            if (!TYPES.contains(className)) {
                TYPES.add(className);
            }
        }
    }

    /**
     * @return A new instance of every registered type.
     * @throws Exception If a type cannot be created.
     */
    public static PhotoProject.Type[] getAllTypes() throws Exception {
        final String[] classNames;
        synchronized (TYPES) {
            classNames = TYPES.toArray(new String[0]);
        }
        final PhotoProject.Type[] types = new PhotoProject.Type[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            types[i] = (PhotoProject.Type) Class.forName(classNames[i]).getConstructor().newInstance();
        }
        return types;
    }
}
