/*
 * Builds lazy iterable views over other iterables: concatenation, which walks each source in order
 * and forwards remove to the source that produced the last element, and null skipping, which
 * prefetches the next non-null value. ConcatIterable copies the outer list of sources once when
 * built and hands it to a fresh ConcatIterator on every iterator() call, so the inner sources are
 * read at iteration time. addAll copies any iterable into a collection.
 */
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class Iterables {

    /**
     * Concatenates two iterables.
     * 
     * <p>
     * The concatenated order of the iterables is preserved and every call to
     * {@link Iterator#remove()} is passed to the iterator of the iterable
     * currently being iterated.</p>
     */
    public static <E> ConcatIterable<E> concat(Iterable<? extends E> a, Iterable<? extends E> b) {
        // Example: concat([1, 2], [3]) iterates 1, 2, 3.
        return concatAll(Arrays.asList(a, b));
    }
    
    /**
     * Concatenates a list of iterables. See {@link #concat(Iterable, Iterable)} for details.
     */
    public static <E> ConcatIterable<E> concatAll(Iterable<? extends Iterable<? extends E>> iterables) {
        return new ConcatIterable<E>(iterables);
    }
    
    /**
     * Return an iterable that only contains non-null values.
     */
    @SuppressWarnings("unchecked")
    public static <E> Iterable<E> skipNulls(Iterable<? extends E> iterable) {
        // Iterables that already skip nulls are returned as they are, so repeated calls don't
        // stack wrappers.
        return (iterable instanceof NonNullIterable) ? (Iterable<E>) iterable : new NonNullIterable<E>(iterable);
    }
    
    /*
     * Uses Collection.addAll when the iterable is a collection.
     */
    public static <E> void addAll(Collection<? super E> collection, Iterable<? extends E> iterable) {
    	if (iterable instanceof Collection) {
	        // Collections go through the target's bulk addAll; other iterables are copied one item
	        // at a time below.
	        collection.addAll((Collection<? extends E>) iterable);
	    } else {
	        for (E item : iterable) {
	            collection.add(item);
	        }
    	}
	}
    
    private static class NonNullIterable<E> implements Iterable<E> {

        private final Iterable<? extends E> source;
        
        public NonNullIterable(Iterable<? extends E> source) {
            this.source = source;
        }
        
        @Override
        public Iterator<E> iterator() {
            return new NonNullIterator<>(source.iterator());
        }
    }
    
    /*
     * Iterator implementations.
     */

    private static class NonNullIterator<E> implements Iterator<E> {

        private final Iterator<? extends E> source;
        
        /**
         * Holds the prefetched value; null means the source is exhausted, which is why null
         * elements can't pass through.
         */
        private E next;

        public NonNullIterator(Iterator<? extends E> source) {
            super();
            this.source = source;
            // Prefetching here lets hasNext answer from the field without touching the source.
            advance();
        }
        
        @Override
        public boolean hasNext() {
            return (next != null);
        }

        @Override
        public E next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            
            E lastNext = next;
            // Cleared first because advance leaves the field untouched when the source is already
            // empty; without this the returned value would be yielded again.
            next = null;
            
            advance();
            return lastNext;
        }

        @Override
        public void remove() {
            // Removal is refused because the source iterator has already moved past the returned
            // element while prefetching.
            throw new UnsupportedOperationException();
        }
        
        private void advance() {
            while (source.hasNext()) {
                next = source.next();
                if (next != null) {
                    break;
                }
            }
        }
        
    }

    static class ConcatIterator<E> implements Iterator<E> {

        /**
         * current is the source being read, null once all are exhausted; last is the source that
         * produced the most recent element, kept for remove because current may already have moved
         * on.
         */
        private Iterator<? extends E> current;
        private Iterator<? extends E> last;
        private final Iterator<? extends Iterable<? extends E>> outer;
        
        ConcatIterator(Iterable<? extends Iterable<? extends E>> iterables) {
            super();
            outer = iterables.iterator();
            // Positions current on the first non-empty source, or null if every source is empty.
            advance();
        }
        
        @Override
        public boolean hasNext() {
            return (current != null && current.hasNext());
        }

        @Override
        public E next() {
            if (current == null) {
               throw new NoSuchElementException();
            }
            E next = current.next();
            last = current;
            // Moving on eagerly keeps hasNext a simple check of current. Example: for sources [a]
            // and [b], after returning a, current switches to b's iterator while last still points
            // at the first source's iterator.
            if (!current.hasNext()) {
                advance();
            }
            return next;
        }

        @Override
        public void remove() {
            // No element has been returned yet.
            if (last == null) {
                throw new IllegalStateException();
            }
            last.remove();
            // Keeps the invariant that a non-null current still has a next element.
            if (current != null && !current.hasNext()) {
                advance();
            }
        }
        
        private void advance() {
            while (outer.hasNext()) {
                // Empty sources are skipped; each inner iterator() is only called when that source
                // is reached.
                current = outer.next().iterator();
                if (current.hasNext()) {
                    break;
                }
            }
            
            // Reached when the outer iterator ran out while the last source tried was empty; a
            // null current makes next throw NoSuchElementException.
            if (current != null && !current.hasNext()) {
                current = null;
            }
        }
    }
    
    /*
     * Iterable implementations.
     */

    public static class ConcatIterable<E> implements Iterable<E> {
        
        private final List<Iterable<? extends E>> iterables = new ArrayList<>();
        
        private ConcatIterable(Iterable<? extends Iterable<? extends E>> iterables) {
            super();
            
            // Copies the outer sequence once, so later changes to it are not seen; the inner
            // iterables are kept by reference.
            addAll(this.iterables, iterables);
        }
        
        @Override
        public Iterator<E> iterator() {
            // Each call starts an independent pass over the copied list.
            return new ConcatIterator<E>(iterables);
        }
        
    }
}
