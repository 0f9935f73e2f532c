/*
 * Keeps case-id state in static fields shared across the process, plus a model for a case-id list
 * with its status and modification time.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CaseResult;
import com.renvivel.model.Model;

import java.util.ArrayList;

public class NetworkCase {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the long literal makes the product long.
     */
    private static final Long ONE_DAY_MILLIS = 24 * 3600 * 1000L;

    public static class CaseIds extends Model {
        public String status;
        public ArrayList<String> caseIds;
        /**
         * Starts at 0L rather than null.
         */
        public Long modifyTime = 0L;
    }

    public static ArrayList<String> caseIds;
    public static ArrayList<CaseResult.Case> cases;
}
