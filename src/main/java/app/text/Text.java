/*
 * Wraps a string through TextBase.setText; each replace method returns a new value and leaves this
 * text unchanged.
 */
package app.text;

import core.TextBase;

public class Text extends TextBase
{
	public Text( String s )
	{
		setText(s);
	}
	
	/**
	 * The target is matched as plain text, unlike replaceAllRegex, where the target is a regex and
	 * $ and \ are special in the replacement.
	 */
	public static String replaceAllLiteral(String s, String target, String replacement)
	{
		return s.replace(target, replacement);
	}
	
	public static Text replaceAllRegex(String s, String target, String replacement)
	{
		return new Text( s.replaceAll(target, replacement) );
	}
	
	public Text replaceText( String target, String replacement )
	{
		return new Text( text.replace(target, replacement) );
	}

	
	public Text replaceTextRegex( String target, String replacement )
	{
		return Text.replaceAllRegex(text, target, replacement);
	}
	
	public Text replaceCopy( String target, String replacement )
	{
		return new Text( text.replace(target, replacement) );
	}
	
	public String[] split( String regex )
	{
		return text.split(regex);
	}
	
}
