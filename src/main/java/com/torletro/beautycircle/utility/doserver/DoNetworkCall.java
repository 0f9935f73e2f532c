/*
 * Declares the Gson models for call-related server replies. They cover call creation and pre-join
 * connection details, call info and live status with participants, and client-existence checks.
 * Rating replies, call history with product lists, leave summaries and message download offsets
 * are modelled too. Each model extends Model and binds JSON keys by field name unless a
 * SerializedName overrides it.
 */
package com.torletro.beautycircle.utility.doserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.json.InheritedMarker;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DoNetworkCall {
	@InheritedMarker
	public static class GetCallIdResponse extends com.renvivel.model.Model {
		private String callId;
	}

	@InheritedMarker
	public static class CallInfo extends com.renvivel.model.Model {
		/**
		 * Here the JSON key result is a numeric code, not a payload envelope as in the BA and
		 * brand classes.
		 */
		@SerializedName("result") private int resultCode;
        private CallInfoParticipant info;
	}

    @InheritedMarker
    public static class CallStatusParticipant extends com.renvivel.model.Model {
        private int participantId;
        private String state;
        private long idleTime;
        private int streamMask;
    }

	/**
	 * availableBA is a boxed Integer, so an absent key stays null instead of reading as zero.
	 */
	@InheritedMarker
	public static class CallStatus extends com.renvivel.model.Model {
        private int nextTimeOut;
        private boolean outOfCoin;
        @SerializedName("availableBa")
		private Integer availableBA;
        /**
         * Marked deprecated, but still filled from the participants key alongside
         * joinedParticipants.
         */
        @Deprecated
        @SerializedName("participants")
		private List<CallStatusParticipant> callStatusParticipants;
        private List<CallStatusParticipant> joinedParticipants;
        private QoSControl qos;
	}

	@InheritedMarker
	public static class CallInfoParticipant extends com.renvivel.model.Model {
        private String name;
        private long userId;
        private String avatar;
        private int participantId;
        private long brandId;
	}

	/**
	 * Connection details for the creator: a server address with a single port and a port list, a
	 * call token, the stunSrv credentials and a numeric result code.
	 */
	@InheritedMarker
	public static class CreateCallInfo extends com.renvivel.model.Model {
		@SerializedName("result") private int resultCode;
		private String callId;
		private int participantId;
		private String sserverIp;
		private int sserverPort;
		private List<Integer> sserverPorts;
		private String callToken;
		private String stunSrvUserName;
		private String stunSrvPasswd;
        private String downloadUrl;
	}

	/**
	 * Same connection fields as CreateCallInfo, minus the call id, result code and download URL.
	 */
	@InheritedMarker
	public static class PreJoinCallInfo extends com.renvivel.model.Model {
		private int participantId;
		private String sserverIp;
		private int sserverPort;
		private List<Integer> sserverPorts;
		private String callToken;
		private String stunSrvUserName;
		private String stunSrvPasswd;
	}

	@InheritedMarker
	public static class QoSControl extends com.renvivel.model.Model {
		private long bitrate;
	}

	@InheritedMarker
	public static class RateResponse extends com.renvivel.model.Model {
		private boolean success;
		private String feedback;
	}

	@InheritedMarker
	public static class Client extends com.renvivel.model.Model {
		private String callId;
		private long brandId;
		private String joinToken;
		private long idleTime;
	}

	/**
	 * nextTimeOut is an int and defaults to zero when missing; clients stays null if absent.
	 */
	@InheritedMarker
	public static class IsClientExistInfo extends com.renvivel.model.Model {
		private int nextTimeOut;
		private List<Client> clients;
	}

	/**
	 * next is boxed, so an absent key gives null rather than zero.
	 */
	@InheritedMarker
	public static class CallHistoryResponse extends com.renvivel.model.Model {
		private List<CallHistory> results;
		private Long next;
	}

	/**
	 * products is kept as a raw string rather than parsed into a ProductsHistory.
	 */
	@InheritedMarker
	public static class CallHistory extends com.renvivel.model.Model {
		private long time;
		private String eventId;
		private String products;
	}

	/**
	 * Lists keep duplicates and order exactly as sent.
	 */
	@InheritedMarker
	public static class ProductsHistory extends com.renvivel.model.Model {
		private List<String> cart;
		private List<String> like;
	}

	/**
	 * Same cart and like keys as ProductsHistory, but read into sets, so duplicate entries
	 * collapse to one.
	 */
	@InheritedMarker
	public static class Products extends com.renvivel.model.Model {
		private Set<String> cart;
		private Set<String> like;
	}

	@InheritedMarker
	public static class LeaveCallSummary extends com.renvivel.model.Model {
		private long duration;
		private int spentFee;
	}

	/**
	 * Public fields, read directly by callers; each defaults to zero when missing.
	 */
	@InheritedMarker
	public static class MsgOffset extends com.renvivel.model.Model {
		public long me;
		public long hi;
		public long lo;
	}

    @InheritedMarker
    public static class DownloadMessage extends com.renvivel.model.Model {
        private String downloadUrl;
        private MsgOffset msgOffset;
    }

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Sequence counter for calls.
     */
    private static final AtomicLong sequence = new AtomicLong(0);
}
