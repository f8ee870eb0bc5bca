/*
 * Stand-in for Chaquopy's PyObject (stubs/): either a module held by the python3 child of
 * Python, or a value a call returned (text, a number, a bool or None).
 */
package com.chaquo.python;

public class PyObject {
    private final Python host;
    private final String module;
    private final Object value;

    PyObject(Python host, String module, Object value) {
        this.host = host;
        this.module = module;
        this.value = value;
    }

    /** Calls module.name(*args) in the child; a Python exception comes back as a RuntimeException. */
    public PyObject callAttr(String name, Object... args) {
        return new PyObject(host, null, host.call(module, name, args));
    }

    @Override
    public String toString() {
        return module != null ? "<module '" + module + "'>" : value == null ? "None" : String.valueOf(value);
    }
}
