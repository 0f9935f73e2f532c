/*
 * Holds a status, a modify time defaulting to zero and a list of cases, each with id, result and
 * tracking flag.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class CaseResult extends Model {
    public String status = null;
    public ArrayList<Case> cases = null;
    public Long modifyTime = 0L;

    public static class Case extends Model {
        public String caseId = null;
        public String result = null;
        public boolean isTracking = false;
    }
}
