package com.pf.common.utility;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Lists2 {

    /**
     * Returns a view of the concatenated lists. The resulting list is safe for
     * iterating, using get(i) and calling size(). The concatenated order of the
     * lists is preserved.
     */
    @SafeVarargs
    public static <E> List<E> concat(List<? extends E>... lists) {
        return concatAll(Arrays.asList(lists));
    }

    /**
     * Returns a view containing all elements from each of the
     * iterable component lists.
     * 
     * <p>
     * See {@link #concat(List...)} for more details.</p>
     */
    public static <E> List<E> concatAll(Iterable<? extends List<? extends E>> lists) {
        return new ConcatList<E>(lists);
    }
    
    /**
     * A live view: the lists are held, not copied, so changes to them show through. get and size
     * walk every list on each call. Writes throw UnsupportedOperationException, as in
     * AbstractList.
     */
    private static class ConcatList<E> extends AbstractList<E> {

        private final Iterable<? extends List<? extends E>> lists;
        
        public ConcatList(Iterable<? extends List<? extends E>> lists) {
            super();
            this.lists = lists;
        }
        
        @Override
        public E get(int index) {
            // does this list contain the index?
            if (index < 0) {
                throw new IndexOutOfBoundsException("Invalid index " + index);
            }

            // With list sizes [2, 3], index 3 skips the first list (count 2) and returns the
            // second list's element 1.
            int count = 0;
            for (List<? extends E> list : lists) {
                int size = list.size();
                if (index < count + size) {
                    return list.get(index - count);
                }
                count += size;
            }
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + count);
        }

        @Override
        public int size() {
            int result = 0;
            for (List<? extends E> list : lists) {
                result += list.size();
            }
            return result;
        }

        @Override
        public Iterator<E> iterator() {
            // Walks the lists directly instead of AbstractList's default iterator, which would
            // call get and rescan from the first list for every element.
            return new Iterables.ConcatIterator<E>(lists);
        }
        
    }
}
