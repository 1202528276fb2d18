/*
 * Collects text in a synchronized StringBuffer; replaceRegex works on a snapshot and leaves the
 * buffer unchanged.
 */
package app.text;

public class StringAccumulator
{
	public final StringBuffer	buffer;

	public StringAccumulator()
	{
		buffer = new StringBuffer(1);
	}

	public StringAccumulator(String seed)
	{
		buffer = new StringBuffer(seed);
	}
	
	public void append(String s)
	{
		buffer.append(s);
	}
	
	public String getText()
	{
		return buffer.toString();
	}

	public String replaceRegex(String regex, String replace)
	{
		String copy = buffer.toString();
		return copy.replaceAll(regex, replace);
	}
}
