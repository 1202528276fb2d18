/*
 * Reads serialized objects, resolving their classes through a caller-chosen class loader instead
 * of the default lookup.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

class LoaderObjectInputStream extends ObjectInputStream
{
	final CardAgentConnector connector;
	private ClassLoader loader;

	LoaderObjectInputStream(CardAgentConnector c, InputStream is, ClassLoader l) throws IOException
		{
		super(is);
		connector = c;
		loader = l;
		}

	/**
	 * Passing false defers static initialization of resolved classes.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException
		{ return Class.forName(desc.getName(), false, loader); }
}
