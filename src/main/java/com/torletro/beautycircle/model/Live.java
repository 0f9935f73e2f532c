/*
 * Data models for a live broadcast and for a response that lists several broadcasts.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

/** A live broadcast. */
public class Live extends Model {
    public Long liveId;
    public String status;

    public static class GetLiveInfoResponse extends Model {
        public ArrayList<Live> results;
    }
}
