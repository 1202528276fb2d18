/*
 * Holds a name together with an arbitrary value object, readable through getters only, for Java
 * serialization, which succeeds only if the value is itself serializable.
 */
package com.garvarix.passwallet.common;

import java.io.Serializable;

public class RavNameValuePairSerializable implements Serializable
{
    private static final long serialVersionUID = 1L;
    protected String          mName;
    protected Object          mValue;

    public RavNameValuePairSerializable( String name, Object value )
    {
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public Object getValue()
    {
        return mValue;
    }
}
