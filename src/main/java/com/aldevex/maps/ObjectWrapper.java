/*
 * Keeps one value of any type, set at construction, and returns it through getValue.
 */
package com.aldevex.maps;

/**
 * Wraps another object.
 */
public abstract class ObjectWrapper<T>
{

    protected Object value;

    public ObjectWrapper(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

}
