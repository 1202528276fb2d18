/*
 * Least-recently-used cache with untyped keys and values, bounded by maxSize entries.
 */
package app.canvas;

import androidx.collection.LruCache;

public class ObjectLruCache extends LruCache<Object, Object> {

	public ObjectLruCache(int maxSize) {
		super(maxSize);
	}

}
