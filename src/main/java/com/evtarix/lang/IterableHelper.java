/*
 * Static query operations over any Iterable: folding, testing, searching by position or predicate,
 * lazy cast/skip/take/reverse/sort views, and copying into lists or arrays. Many operations walk
 * the source more than once, because size() counts with a full pass and elementAt() restarts from
 * the first element, so the source must yield the same elements in the same order on every
 * iterator() call. The view methods do no work until iterated, and each iterator() call builds a
 * fresh iterator over the source. Every iterator built here throws on remove, and argument checks
 * throw NullArgumentException naming the parameter.
 */
package com.evtarix.lang;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("all")
public class IterableHelper {	
	/**
	 * Folds the elements left to right with no seed; for [1, 2, 3] and addition it computes (1 +
	 * 2) + 3 = 6.
	 */
	public static final <T> T aggregate(
			final Iterable<T> iterableObj, 
			final Func$With2Args<T, T, T> func) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (func == null) throw new NullArgumentException("func");
		// The element count takes a full pass before folding, and a single element is rejected as
		// well as an empty source.
		if (IterableHelper.size(iterableObj) < 2) 
			throw new IllegalArgumentException(
					"IterableHelper.aggregate() requires iterable object has at least two elements.");
		
		Iterator<T> sourceIter = iterableObj.iterator();
		// The first element becomes the starting accumulator, so func is called one time fewer
		// than the element count.
		Object result = sourceIter.next();
		while (sourceIter.hasNext()) {
			result = func.eval((T) result, sourceIter.next());
		}
		return (T) result;
	}
	
	/**
	 * Seeded fold whose result is the final accumulator itself, passed through an identity result
	 * selector.
	 */
	public static final <TSource, TAccumulate> TAccumulate aggregate(
			final Iterable<TSource> iterableObj, 
			TAccumulate seed, 
			final Func$With2Args<TAccumulate, TSource, TAccumulate> func) {
		return IterableHelper.aggregate(iterableObj, seed, func, new Func$With1Arg<TAccumulate, TAccumulate>() {
					@Override
					public TAccumulate eval(TAccumulate arg1) {
						return arg1;
					}
				});
	}
	
	/**
	 * Folds from seed and maps the final accumulator through resultSelector; for [1, 2, 3], seed
	 * 10 and addition it returns resultSelector(16).
	 */
	public static final <TSource, TAccumulate, TResult> TResult aggregate(
			final Iterable<TSource> iterableObj, 
			TAccumulate seed, 
			final Func$With2Args<TAccumulate, TSource, TAccumulate> func,
			final Func$With1Arg<TAccumulate, TResult> resultSelector) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (func == null) throw new NullArgumentException("func");
		if (resultSelector == null) throw new NullArgumentException("resultSelector");
		// Even with a seed, an empty source is rejected rather than returning the seed.
		if (IterableHelper.size(iterableObj) <= 0) 
			throw new IllegalArgumentException(
					"IterableHelper.aggregate() requires iterable object has at least one elements.");
		
		for(TSource item : iterableObj) {
			seed = func.eval(seed, item);
		}
		return resultSelector.eval(seed);
	}
	
	/**
	 * Stops at the first element the predicate rejects; an empty source returns true.
	 */
	public static final <T> boolean all(
			final Iterable<T> iterableObj, 
			final Func$With1Arg<T, Boolean> predicate) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (predicate == null) throw new NullArgumentException("predicate");
		
		for(T item : iterableObj) {
			if (!predicate.eval(item)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stops at the first match; an empty source returns false.
	 */
	public static final <T> boolean any(
			final Iterable<T> iterableObj, 
			final Func$With1Arg<T, Boolean> predicate) {
		if (predicate == null) throw new NullArgumentException("predicate");
		
		// A null iterableObj is rejected inside asIterable, which throws NullArgumentException.
		for(Object item : IterableHelper.asIterable(iterableObj)) {
			if (predicate.eval((T)item)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unchecked cast of each element; a wrong type surfaces only where the caller uses the
	 * element, not inside this view.
	 */
	public static final <TSource, TResult> Iterable<TResult> cast(final Iterable<TSource> iterableObj) {
		return IterableHelper.cast(iterableObj, new Func$With1Arg<TSource, TResult>() {
					@SuppressWarnings("unchecked")
					@Override
					public TResult eval(TSource arg1) {
						return (TResult) arg1;
					}
				});
	}
	
	/**
	 * Lazy mapping view: func runs once per next() call, so iterating twice calls it twice for
	 * each element.
	 */
	public static final <TSource, TResult> Iterable<TResult> cast(
			final Iterable<TSource> iterableObj, 
			final Func$With1Arg<TSource, TResult> func) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (func == null) throw new NullArgumentException("func");
		
		return new Iterable<TResult>() {
			@Override
			public Iterator<TResult> iterator() {
				return new Iterator<TResult>() {
					private final Iterator<TSource> source = iterableObj.iterator();

					@Override
					public boolean hasNext() {
						return source.hasNext();
					}

					@Override
					public TResult next() {
						return func.eval(source.next());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("Iterator.remove() is not supported here.");
					}
				};
			}
		};
	}

	/**
	 * Zero-based lookup that walks from the first element each time, so its cost grows with
	 * position; for [a, b, c], position 3 ends the loop and throws.
	 */
	public static final <T> T elementAt(final Iterable<T> iterableObj, final int position) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (position < 0) throw new IndexOutOfBoundsException(
				String.format("Negative position %d", position));
		
		int index = 0;
		for (T item : iterableObj) {
			if (index == position) {
				return item;
			}
			index++;
		}
		throw new IndexOutOfBoundsException(String.format(
				"Position %d is greater than the size of iterable object.", position));
	}

	public static final <T> T firstOrDefault(final Iterable<T> iterableObj, final Object item) {
		return firstOrDefault(iterableObj, 0, item);
	}
	
	/**
	 * Compares by calling equals on each element from index onward, returning null when nothing
	 * matches.
	 */
	public static final <T> T firstOrDefault(final Iterable<T> iterableObj, final int index, final Object item) {
		return (T) firstOrDefault(iterableObj, index, new Func$With1Arg<T, Boolean>() {
					@Override
					public Boolean eval(T arg1) {
						return arg1.equals(item);
					}
				});
	}
	
	public static final <T> T firstOrDefault(
			final Iterable<T> iterableObj, 
			final Func$With1Arg<T, Boolean> predicate) {
		return firstOrDefault(iterableObj, 0, predicate);
	}
	
	/**
	 * Positions before index are read and discarded; a negative index skips nothing.
	 */
	public static final <T> T firstOrDefault(
			final Iterable<T> iterableObj, 
			final int index, 
			final Func$With1Arg<T, Boolean> predicate) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (predicate == null) throw new NullArgumentException("predicate");
		
		final Iterator<T> iter = iterableObj.iterator();
		int idx = 0;
		while (iter.hasNext()) {
			if (idx < index) {
				iter.next();
				idx++;
				continue;
			}
			
			// A null return is also what comes back when no element matches.
			T ret = iter.next();
			if (predicate.eval(ret)) {
				return ret;
			} 
			idx++;
		}
		return null;
	}
	
	public static final <T> int indexof(final Iterable<T> iterableObj, final Object item) {
		return indexof(iterableObj, 0, item);
	}
	
	/**
	 * Null-tolerant equality: two nulls match, one null never matches, otherwise equals decides.
	 */
	public static final <T> int indexof(final Iterable<T> iterableObj, final int index, final Object item) {
		return indexof(iterableObj, index, new Func$With1Arg<T, Boolean>() {
					@Override
					public Boolean eval(T arg1) {
						if (arg1 == null && item == null) {
							return true;
						}
						if (arg1 == null || item == null) {
							return false;
						}
						return arg1.equals(item);
					}
				});
	}	
	
	/**
	 * The returned position counts from the start of the source, not from index; for [a, b, a],
	 * index 1 and item a, it returns 2.
	 */
	public static final <T> int indexof(
			final Iterable<T> iterableObj, final int index, final Func$With1Arg<T, Boolean> predicate) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		if (predicate == null) throw new NullArgumentException("predict");
		
		final Iterator<T> iter = iterableObj.iterator();
		int idx = 0;
		while(iter.hasNext()) {
			if (idx < index) {
				iter.next();
				idx++;
				continue;
			}
			if (predicate.eval(iter.next())) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * Lazy view; count holds how many leading elements remain to be discarded, and zero or
	 * negative discards none.
	 */
	public static final <T> Iterable<T> skip(final Iterable<T> iterableObj, final int count) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					private int index = count;
					private final Iterator<T> source = iterableObj.iterator();
					
					@Override
					public boolean hasNext() {
						// Discarding happens on the first hasNext or next call, not when the view
						// or iterator is created; for [1, 2, 3] and count 2 the view yields only
						// 3.
						while (source.hasNext() && index > 0) {
							source.next();
							index--;
						}
						
						return source.hasNext();
					}
					
					@Override
					public T next() {
						// Returns null once the source is exhausted.
						return hasNext() ? source.next() : null;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Iterator.remove() is not supported with IterableHelper.");
					}
				};
			}
		};
	}

	/**
	 * Lazy view yielding at most count elements; zero or negative yields none, and the source is
	 * never read past count.
	 */
	public static final <T> Iterable<T> take(final Iterable<T> iterableObj, final int count) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					private int maximum = count;
					private int index = 0;
					private final Iterator<T> source = iterableObj.iterator();
					
					@Override
					public boolean hasNext() {
						return source.hasNext() && index < maximum;
					}
					
					@Override
					public T next() {
						T item = null;
						// index rises only when an element is handed out, so hasNext turns false
						// after count items; next returns null after that.
						if (hasNext()) {
							index++;
							item = source.next();
						}
						return item;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Iterator.remove() is not supported with IterableHelper.");
					}
				};
			}
		};
	}
	
	/**
	 * Lazy view built from positional lookups rather than a buffered copy.
	 */
	public static final <T> Iterable<T> reverse(final Iterable<T> iterableObj) {
		if (iterableObj == null) {
			throw new NullArgumentException("iterableObj");
		}
		
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					// The starting position is fixed by a full counting pass when the iterator is
					// created.
					private int index = IterableHelper.size(iterableObj) - 1; 
					
					@Override
					public boolean hasNext() {
						return index >= 0;
					}
					
					@Override
					public T next() {
						// Each step calls elementAt, which walks from the first element, so n
						// elements cost about n squared over two steps.
						return elementAt(iterableObj, index--);
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Iterator.remove() is not supported with IterableHelper.");
					}
				};
			}
		};
	}
	
	/**
	 * Counts by iterating the whole source, one step per element.
	 */
	public static final <T> int size(final Iterable<T> iterableObj) {
		if (iterableObj == null) {
			throw new NullArgumentException("iterableObj");
		}
		
		int result = 0;
		for(T obj : iterableObj) {
			result++;
		}
		return result;
	}
	
	/**
	 * Lazy sorted view: positions are sorted, not values, and comparer returning a positive number
	 * places its first argument after the second.
	 */
	public static final <T> Iterable<T> sort(final Iterable<T> iterableObj, final Func$With2Args<T, T, Integer> comparer) {
		if (iterableObj == null) 
			throw new NullArgumentException("iterableObj");
		if (comparer == null)
			throw new NullArgumentException("comparer");
		
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					private int index = 0;
					// The count is taken when the iterator is created, so hasNext on an empty
					// source is false and next never sorts.
					private int size = IterableHelper.size(iterableObj);
					private int[] sortedIndex = new int[size];
					
					@Override
					public boolean hasNext() {
						return index < size;
					}
					
					@Override
					public T next() {
						// the sorted order of positions is computed on the first call
						if (index == 0) {
							// Starts from the identity order 0, 1, ..., size - 1.
							for (int i = 0; i < size; i++) {
								sortedIndex[i] = i;
							}
							
							// Exchange sort: each slot i is compared with every later slot and
							// swapped when larger; for values [3, 1, 2] the positions go [0, 1, 2]
							// to [1, 0, 2] to [1, 2, 0], yielding 1, 2, 3.
							for(int i = 0; i < size - 1; i++) {
								for(int j = i + 1; j < size; j++) {
									int keyAt = sortedIndex[i];
									T valueAt = IterableHelper.elementAt(iterableObj, keyAt);
									
									int keyAft = sortedIndex[j];
									// Every comparison fetches both values through elementAt, each
									// a walk from the first element.
									T valueAft =IterableHelper.elementAt(iterableObj, keyAft);
									
									// Equal elements (comparer returns 0) are left in place.
									final boolean needSort = comparer.eval(valueAt, valueAft) > 0 ? true : false;
									if (needSort) {
										sortedIndex[i] = keyAft;
										sortedIndex[j] = keyAt;
									}
								}
							}
						}
						// Each returned element is fetched again by position.
						return elementAt(iterableObj, sortedIndex[index++]);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Iterator.remove() is not supported with IterableHelper."); 
					}
				};
			}
		};
	}
	
	/**
	 * Copies the whole source, after a counting pass.
	 */
	public static final <T> AbstractCollection<T> toList(Iterable<T> iterableObj) {
		return IterableHelper.toList(iterableObj, 0, IterableHelper.size(iterableObj));
	}
	
	public static final <T> AbstractCollection<T> toList(Iterable<T> iterableObj, int start, int length) {
		if (iterableObj == null) throw new NullArgumentException("iterableObj");
		
		int size = IterableHelper.size(iterableObj);
		// start may equal size, but only together with length 0.
		if (start < 0 || start > size) 
			throw new IllegalArgumentException(String.format(
					"Start index \"%d\" is out of boundry 0 .. %d.", start, --size));

		// The range must end within the source; for size 5, start 2 and length 3 it copies
		// positions 2, 3 and 4.
		if (length < 0 || start + length > size) 
			throw new IllegalArgumentException(String.format(
					"Length \"%d\" cause index out of boundry 0 .. %d.", length, --size));
		
        final ArrayList<T> list = new ArrayList<T>();
        
        int index = 0;
        for (T item : iterableObj) {
            // The loop still reads the rest of the source after the range ends.
            if (index >= start && index < start + length) {
                list.add(item);
            }
            index++;
        }                
		return list;
	}

	@SuppressWarnings("unchecked")
	public static final <T> T[] toArray(
			Iterable<T> iterableObj, Class<?> clazz) {
		return IterableHelper.toArray(iterableObj, clazz, 0, IterableHelper.size(iterableObj));
	}
	
	/**
	 * No bounds checks: skip and take clip silently, so 5 elements with start 3 and length 10 give
	 * a 2-element array.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T[] toArray(
            Iterable<T> iterableObj, Class<?> clazz, int start, int length) {
		
        final Iterable source = take(skip(iterableObj, start), length);
        
        // clazz sets the array's component type; size walks the composed view once and the fill
        // loop walks it a second time.
        final T[] array = (T[]) Array.newInstance(clazz, size(source));
        
        int i = 0;
        for (Object item : source) {
            array[i++] = (T) item;
        }
		return array;
	}	
	
	/**
	 * Null gives false; arrays of primitives count as iterable.
	 */
	public static final boolean isIterable(Object obj) {
		return obj != null && (obj instanceof Iterable || obj.getClass().isArray());
	}
	
	/**
	 * An Iterable is returned as is; an array is wrapped in a read-only view; anything else is
	 * rejected.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Iterable<T> asIterable(final Object source) {
		if (source == null) throw new NullArgumentException("iterableObj");
		
		Iterable<T> result = null;
		if (source instanceof Iterable<?>) {
			result = (Iterable<T>) source;
		} else if (source.getClass().isArray()) {
			result = new Iterable<T>() {
				@Override
				public Iterator<T> iterator() {
					return new Iterator<T>() {
						// The array length is read when each iterator is created.
						private final int itemsCount = Array.getLength(source);
						private int itemIndex = 0;

						@Override
						public boolean hasNext() {
							return itemIndex < itemsCount;
						}

						@Override
						public T next() {
							// Elements are read reflectively, so arrays of primitives yield their
							// boxed values.
							return (T) Array.get(source, itemIndex++);
						}
						
						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};
				}
			};
		} else {
			throw new IllegalArgumentException("Input argument is neither Iterable nor an array.");
		}
		return result;
	}

}
