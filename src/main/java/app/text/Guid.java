package app.text;

import java.util.UUID;

/**
 * A class that represents a Globally Unique IDentifier, made of two long values.
 */
public class Guid
{
	/**
	 * Only create() assigns this. A Guid made with new Guid() makes the getters throw until uuid
	 * is set.
	 */
	public UUID uuid;

	public static Guid create() {
		Guid g = new Guid();
		g.uuid = UUID.randomUUID();
		return g;
	}


	public long getLeastBits()
	{
		return uuid.getLeastSignificantBits();
	}

	public long getMostBits()
	{
		return uuid.getMostSignificantBits();
	}
	
	public String toHexString()
	{
		// Most significant half first, upper-case, with no dashes.
		return String.format("%08x%08x", getMostBits(), getLeastBits()).toUpperCase();
	}

}
