/*
 * Wraps a Class in a Factory that builds a fresh instance through its declared no-argument
 * constructor on each createDefaultInstance call.
 */
package com.pelnenix.bearing.client.util;

/**
 * Hands out factories that create instances of a class through its no-arg constructor.
 */
public final class FactoryManager {

    private FactoryManager() {
    }

    public static <T> Factory<T> getFactory(Class<T> type) {
        return new Factory<>(type);
    }

    public static final class Factory<T> {
        private final Class<T> type;

        Factory(Class<T> type) {
            this.type = type;
        }

        public T createDefaultInstance() {
            try {
                // A missing, private or throwing constructor, or an abstract class, surfaces as
                // IllegalStateException.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
        }
    }
}
