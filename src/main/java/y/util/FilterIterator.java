package y.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator which filters another Iterator with a {@link y.util.Filter}:
 * only objects accepted by the given {@link y.util.Filter} are returned.
 */
public final class FilterIterator implements Iterator
{
	private final Iterator source;
	private Filter filter;
	private boolean hasCurrent;
	private Object current;


	/**
	 * Creates a new Iterator which iterates all objects of
	 * <code>source</code> which are accepted by <code>filter</code>.
	 * @param source the Iterator to iterate.
	 * @param filter the {@link Filter} that is applied to
	 * all objects of the <code>source</code>.
	 */
	public FilterIterator(final Iterator source, final Filter filter)
	{
		this.source = source;
		this.filter = filter;
	}

	/**
	 * This implementation tries to advance to the next
	 * object which is accepted by {@link #getFilter()}.
	 * If an accepted object is already pending, <code>true</code>
	 * is returned, otherwise the objects of the underlying iterator
	 * are tested as for their acceptability until either an acceptable
	 * object is found, in which case <code>true</code> is returned,
	 * or the end of the underlying iterator is reached, in which case
	 * <code>false</code> is returned.
	 * @return <code>true</code> if a subsequent call to {@link #next()}
	 * will return an accepted element.
	 */
	public boolean hasNext()
	{
		if (!hasCurrent)
		{
			advance();
		}
		return hasCurrent;
	}

	/**
	 * This implementation performs as if {@link #hasNext()} was
	 * called immediately before {@link #next()} and
	 * either returns the object at the current position of this
	 * iterator (after having advanced to this object appropriately) or
	 * throws a {@link NoSuchElementException} if no such object
	 * has been found.
	 * @return the next acceptable object of this iterator object.
	 * @throws java.util.NoSuchElementException if this iterator does
	 * not have a next element which is accepted by {@link #getFilter()}.
	 */
	public Object next()
	{
		if (!hasCurrent)
		{
			advance();
		}
		if (hasCurrent)
		{
			hasCurrent = false;
			return current;
		}
		else
		{
			throw new NoSuchElementException();
		}
	}

	/**
	 * Not supported and therefore throws an
	 * {@link UnsupportedOperationException}.
	 */
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the current Filter for this iterator implementation.
	 * @return the Filter specified at this object which is applied
	 * to all object instances returned by this iterator.
	 */
	public Filter getFilter()
	{
		return filter;
	}

	/**
	 * Sets a new Filter.
	 * @param filter the new Filter for this iterator operation.
	 */
	public void setFilter(final Filter filter)
	{
		this.filter = filter;
	}

	//this implementation tries to advance to the next (filtered) object.
	//Postconditions:
	// If an accepted object is found in the source iterator, then
	// "hasCurrent" is <code>true</code> and "current" contains that object.
	// A <code>null</code> filter accepts every object.
	// If no such object is found before the end of the source iterator is
	// reached, "hasCurrent" stays <code>false</code>.
	private void advance()
	{
		while (source.hasNext() && !hasCurrent)
		{
			final Object obj = source.next();
			if (filter == null || filter.accept(obj))
			{
				current = obj;
				hasCurrent = true;
			}
		}
	}
}
