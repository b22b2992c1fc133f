package com.a.a.a;

/**
 * Stand-in for the obfuscated XML-path library's handler base, whose build can't be had here:
 * a handler for one path, of one kind, with the attribute names it asks for. Run by {@link c}.
 */
public abstract class b<T> {

    /** What a handler is told about: the element's start and end, its own text, or its attributes. */
    public enum a { TAG, CHARACTER, ATTRIBUTE }

    final a type;
    final String path;
    final String[] attributeNames;

    b(a type, String path, String[] attributeNames) {
        this.type = type;
        this.path = path;
        this.attributeNames = attributeNames;
    }

    /** TAG: true at the element's start, false at its end. */
    public abstract void a(boolean start, T context);

    /** CHARACTER: one run of the element's own text. */
    public abstract void a(String text, T context);

    /** ATTRIBUTE: the value of the attribute named at attributeIndex, null when it is absent. */
    public abstract void a(int attributeIndex, String value, T context);
}
