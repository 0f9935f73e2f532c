/*
 * Builds network benchmark events either from a shared timing tag or from one request's domain,
 * URL, response code and response time, deriving the API path from the URL.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class BenchmarkNetwork extends AnalyticsEvent {
    public static String bcMessageTag;
    public static String clearAccountInfoTag;
    public static String emptyTag;
    public static String globalTag;
    public static String messagesTag;
    public static String retryTag;
    public static String setLocaleTag;
    public static String timingTag;

    static {
        globalTag = "global";
        retryTag = "retry";
        clearAccountInfoTag = "clearAccountInfo";
        emptyTag = "";
        setLocaleTag = "setLocale";
        bcMessageTag = "bcmessage";
        messagesTag = "messages";
        // timingTag takes the string that globalTag holds at class load, and later changes to
        // globalTag do not carry over to it.
        timingTag = globalTag;
    }

    public BenchmarkNetwork() {
        super("Benchmark_Network");
        Map<String, String> parameters = new HashMap();
        parameters.put("timing", timingTag);
        setParameters(parameters);
        send();
    }

    public BenchmarkNetwork(String domain, String baseUrl, String responseCode, String responseTime) {
        super("Benchmark_Network");
        Map<String, String> parameters = new HashMap();
        parameters.put("domain", domain);
        String api = null;
        // domain and baseUrl must be non-null; when baseUrl is no longer than domain, no api key
        // is added.
        if (baseUrl.length() > domain.length()) {
            // API path following the domain, with slashes turned into underscores
            int idx = baseUrl.indexOf(domain) + domain.length() + 1;
            // Example: domain "host" at the start of "host/v1/list" gives idx 5 and api "v1_list".
            // If idx passes the end, api stays null and is still put.
            if (idx <= baseUrl.length()) {
                api = baseUrl.substring(idx).replace("/", "_");
            }
            parameters.put("api", api);
        }
        parameters.put("responseCode", responseCode);
        parameters.put("responseTime", responseTime);
        setParameters(parameters);
        send();
    }
}
