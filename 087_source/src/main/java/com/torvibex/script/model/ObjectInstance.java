package com.torvibex.script.model;

/**
 * An instance of a script class. Instances of native classes carry the Java object they stand for as
 * their peer.
 */
public final class ObjectInstance extends ObjectModel {

    private final ClassDeclaration classDeclaration;
    private final Object peerObject;

    /**
     * @param classDeclaration the class of the instance
     * @param peerObject       the Java object behind the instance
     */
    public ObjectInstance(ClassDeclaration classDeclaration, Object peerObject) {
        this.classDeclaration = classDeclaration;
        this.peerObject = peerObject;
    }

    /**
     * @return the class of the instance
     */
    public ClassDeclaration getClassDeclaration() {
        return classDeclaration;
    }

    /**
     * @return the Java object behind the instance
     */
    public Object getPeerObject() {
        return peerObject;
    }

    @Override
    public GenericClassName getType() {
        return new GenericClassName(classDeclaration.getClassName());
    }

    @Override
    public String asString() {
        return classDeclaration.getClassName() + "(" + peerObject + ")";
    }
}
