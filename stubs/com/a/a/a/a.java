package com.a.a.a;

/**
 * Stand-in for the obfuscated XML-path library's handler, whose build can't be had here:
 * every callback does nothing until overridden.
 */
public class a<T> extends b<T> {

    public a(b.a type, String path, String... attributeNames) {
        super(type, path, attributeNames);
    }

    @Override
    public void a(boolean start, T context) {
    }

    @Override
    public void a(String text, T context) {
    }

    @Override
    public void a(int attributeIndex, String value, T context) {
    }
}
