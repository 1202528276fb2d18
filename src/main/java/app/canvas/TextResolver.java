/*
 * Resolves a resource id to text; every call returns an empty string.
 */
package app.canvas;

public class TextResolver {

	public static String resolve(int resId) {
	    return "";
	}
}
