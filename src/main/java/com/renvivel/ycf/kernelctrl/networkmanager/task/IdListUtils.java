/*
 * Converts between comma-separated id strings and lists of Long, which the tasks use to send a set
 * of ids as a single request parameter.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.pf.common.utility.Log;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provide parse and join long id list
 */
public class IdListUtils {
    
    /**
     * ids must not be null. split drops trailing empty pieces, so "1,2," yields [1, 2] and an
     * empty string yields an empty list; any piece that is not a number becomes null at its
     * position and is logged, so "1,x,3" gives [1, null, 3].
     */
    public static AbstractList<Long> parseIds(String ids) {
        
        AbstractList<Long> idList = null;
        
        String[] elements = ids.split(",");
        if (elements.length == 1 && elements[0].equals("")) {
            idList = new ArrayList<Long>(0);
            
        } else {
            idList = new ArrayList<Long>(elements.length);
            
            for (String id : elements) {
                try {
                    idList.add(Long.parseLong(id));
                    
                } catch (Exception e) {
                    idList.add(null);
                    Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("parseLong ", id, " exception: ", e)));
                }
            }
        }
        
        return idList;
    }
    
    public static String joinIds(Collection<Long> ids) {
        String idStr = "";
        // ids must not be null, and order follows the collection's iterator: [5, 9, 12] becomes
        // "5,9,12", a single id has no comma, an empty collection gives "", and a null element
        // appears as "null".
        if (ids.size() > 0) {
            final StringBuilder range = new StringBuilder();
            final Iterator<Long> iterator = ids.iterator();
            range.append(iterator.next());
            while (iterator.hasNext()) {
                range.append(",");
                range.append(iterator.next());
            }
            idStr = range.toString();
        }
        return idStr;
    }
}
