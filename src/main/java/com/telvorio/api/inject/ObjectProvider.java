package com.telvorio.api.inject;

import java.util.HashMap;

/**
 * This allows to insert fake classes for implementation if real classes.
 */
public class ObjectProvider<T> {
    /**
     * Static, so one swap table is shared by every provider and every T. A later injectClass for
     * the same key replaces the earlier one.
     */
    static HashMap<Class, Class> injectMap = new HashMap<>();
    static OnNewInstance onNewInstance = null;

    /**
     * Call whenever a new implementation needs to be swapped in for another, such as FakeClass for RealClass.
     */
    public static void injectClass(Class classToSwap, Class newClass) {
        injectMap.put(classToSwap, newClass);
    }

    /**
     * If set, the listener will be notified whenever a new object is created. Handy if the new object needs to be initialized.
     */
    public static void setOnNewInstance(OnNewInstance onNewInstance) {
        ObjectProvider.onNewInstance = onNewInstance;
    }

    /**
     * Create a new instance of T, checking first for a replacement.
     */
    public T newInstance(Class<T> tClass) {
        // With no entry, the requested class itself is built.
        Class c = tClass;

        if (injectMap.containsKey(tClass)) {
            c = injectMap.get(tClass);
        }

        T obj;
        try {
            // The chosen class needs a public no-argument constructor. InstantiationException is
            // also thrown for abstract classes and interfaces.
            obj = (T) c.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Empty constructor does not exist.");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Empty constructor is not public.");
        }

        // The listener sees every object built, swapped or not.
        if (onNewInstance != null) {
            onNewInstance.onNewInstance(obj);
        }

        return obj;
    }

    public interface OnNewInstance {
        void onNewInstance(Object o);
    }
}
