/*
 * Replacement for the app's template/notice API server, which can't be had. It is a small HTTP
 * server on 127.0.0.1 that answers the form POSTs of NetworkManager's tasks from the templates,
 * notices, SKUs, fonts, download items, campaigns, ad unit items and brands put into it, and serves
 * their files for download under /files/. A collage or frame template put in with a categoryId (and
 * categoryName) is listed in that category of the category tree and the category list. Its init
 * reply names its own base URL as every domain, the app version and country put in (else those the
 * app sent). The app is pointed at it by the test config file (ycf_test.config, key ApiServers; see
 * TestConfigHelper).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class AppApiServer {
    private final HttpServer server;
    private final List<JSONObject> templates = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> skus = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> campaigns = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> fonts = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> makeupItems = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, List<JSONObject>> adUnitItems = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> filesPut = new ConcurrentHashMap<>();
    private final Map<String, Brand> brands = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushSwitches = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int initFailures;
    private volatile long noticesLastModified;
    private volatile String appVersion;
    private volatile String countryCode;

    private static final class Brand {
        final long expiredDate;
        final int deviceLimit;
        final List<String> devices = new ArrayList<>();

        Brand(long expiredDate, int deviceLimit) {
            this.expiredDate = expiredDate;
            this.deviceLimit = deviceLimit;
        }
    }

    /**
     * Starts on a free port of 127.0.0.1 (port 0) or on the given one.
     */
    public AppApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The paths of the requests received so far, in order. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The next n init requests fail with HTTP 503. */
    public void failNextInits(int n) {
        initFailures = n;
    }

    /** A file served under /files/name; returns its URL. */
    public String putFile(String name, byte[] content) {
        filesPut.put(name, System.currentTimeMillis());
        files.put(name, content);
        return getBaseUrl() + "/files/" + name;
    }

    /**
     * A template record (tid, guid, name, type, version, stamp...; a collage or frame also categoryId,
     * categoryName, and for a collage frameNum, its photo count; a brand's own template brandId); with a
     * zip, its downloadurl is set.
     */
    public void addTemplate(JSONObject template, byte[] zip) throws JSONException {
        if (zip != null) {
            template.put("downloadurl", putFile("template_" + template.getLong("tid") + ".zip", zip));
        }
        templates.add(template);
    }

    public void addNotice(JSONObject notice) {
        notices.add(notice);
        noticesLastModified = System.currentTimeMillis();
    }

    /** A SKU (skuId, guid, type, lastModified, startDate, endDate...). */
    public void addSku(JSONObject sku) {
        skus.add(sku);
    }

    public void addCampaign(JSONObject campaign) {
        campaigns.add(campaign);
    }

    /** An item (adUnitItemID, bannerImgURL_1080_766, endDate...) of the ad unit adUnitId. */
    public void addAdUnitItem(String adUnitId, JSONObject item) {
        adUnitItems.computeIfAbsent(adUnitId, id -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(item);
    }

    /** The newest version of the app in the store, which init announces. */
    public void setAppVersion(String version) {
        appVersion = version;
    }

    /** The country init places the device in, as the real server does from its address. */
    public void setCountryCode(String country) {
        countryCode = country;
    }

    public void addMakeupItem(JSONObject item) {
        makeupItems.add(item);
    }

    public void addFont(long fontId, String name, byte[] content) throws JSONException {
        fonts.add(new JSONObject().put("fontId", fontId).put("name", name).put("url", putFile(name, content)));
    }

    /** A brand for consultation mode: licensed until expiredDate (ms) for up to deviceLimit devices. */
    public void addBrand(String brandId, long expiredDate, int deviceLimit) {
        brands.put(brandId, new Brand(expiredDate, deviceLimit));
    }

    /** The push switch last sent for a phone id, or null. */
    public Boolean getPushSwitch(String phoneId) {
        return pushSwitches.get(phoneId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.startsWith("/files/")) {
                byte[] content = files.get(path.substring("/files/".length()));
                send(exchange, content != null ? 200 : 404, content != null ? content : new byte[0]);
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = readBody(exchange.getRequestBody());
            Map<String, List<String>> params = type != null && type.startsWith("multipart/form-data")
                    ? parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length())) : parse(body);
            JSONObject reply = answer(path, params);
            if (reply == null) {
                send(exchange, path.endsWith("/init") ? 503 : 404, new byte[0]);
            } else {
                send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, List<String>> params) throws JSONException {
        switch (path) {
            case "/service/V2/init":
                return init(params);
            case "/service/V2/getStatus":
                return status();
            case "/service/gettemplates":
                return noticeList(toInt(first(params, "sindex")), toInt(first(params, "count")));
            case "/service/V2/getTemplates":
                return first(params, "tids") != null ? ok().put("templates", byIds(first(params, "tids")))
                        : templatePage(first(params, "categorytype"), toInt(first(params, "sindex")), toInt(first(params, "count")));
            case "/service/gettemplateids":
                return templateIds(first(params, "categorytype"), toInt(first(params, "sindex")), toInt(first(params, "count")));
            case "/service/V2/getTemplateList":
                return ok().put("templates", ofType(first(params, "type")));
            case "/service/V2/getTemplateListWithBrandId":
                return ok().put("templates", withValue("brandId", first(params, "brandId")));
            case "/service/V2/getDownloadItems":
                return downloadItems(params.get("names"));
            case "/service/V2/getFonts":
                return ok().put("fonts", named(fonts, params.get("fonts")));
            case "/service/V2/getSkus":
                return ok().put("skus", skusOfTypes(first(params, "type")));
            case "/service/V3/getMakeupItemByGuids":
                return makeupItems(first(params, "guids"));
            case "/service/V2/getCampaigns":
                return ok().put("campaigns", campaignsAfter(toLong(first(params, "lastModified"))));
            case "/service/V2/brandActivation":
                return brandActivation(first(params, "brandId"), first(params, "deviceId"));
            case "/service/V2/updatePushSwitch":
                pushSwitches.put(first(params, "phoneId"), "True".equals(first(params, "on")));
                return ok();
            case "/service/V2/getCategory":
                return ok().put("categoryList", categoryList(first(params, "categoryIds")));
            case "/service/V2/collage/getTree":
                return ok().put("collageTree", tree("COLLAGES", toLong(first(params, "categoryId"))));
            case "/service/V2/frame/getTree":
                return ok().put("frameTree", tree("FRAMES", toLong(first(params, "categoryId"))));
            case "/service/V1/getADUnitContent":
                return adUnitContent(params.get("adUnitIDs"));
            case "/service/V2/templateDownloadCount":
                return ok();
            default:
                return null;
        }
    }

    private JSONObject init(Map<String, List<String>> params) throws JSONException {
        if (initFailures > 0) {
            initFailures--;
            return null;
        }
        String base = getBaseUrl();
        String country = countryCode != null ? countryCode : first(params, "countryCode");
        return ok().put("productiondomain", base).put("testbeddomain", base)
                .put("adDomain", base).put("adTestbedDomain", base)
                .put("feedbackdomain", base).put("feedbacktestbeddomain", base)
                .put("appVersion", appVersion != null ? appVersion : first(params, "appversion"))
                .put("countryCode", country != null ? country : "").put("adHours", 0);
    }

    private JSONObject status() throws JSONException {
        Map<String, JSONObject> byType = new LinkedHashMap<>();
        for (JSONObject template : copy(templates)) {
            String type = template.optString("type").toLowerCase();
            JSONObject info = byType.get(type);
            if (info == null) {
                info = new JSONObject().put("type", type).put("maxTid", 0L).put("lastModified", 0L).put("rankingLastModified", 0L)
                        .put("subtype", template.optString("collagetype").toLowerCase());
                byType.put(type, info);
            }
            info.put("maxTid", Math.max(info.getLong("maxTid"), template.optLong("tid")));
            info.put("lastModified", Math.max(info.getLong("lastModified"), template.optLong("stamp")));
        }
        Map<String, Long> skuTypes = new LinkedHashMap<>();
        for (JSONObject sku : copy(skus)) {
            Long old = skuTypes.get(sku.optString("type"));
            skuTypes.put(sku.optString("type"), Math.max(old != null ? old : 0L, sku.optLong("lastModified")));
        }
        JSONArray skuStatus = new JSONArray();
        for (Map.Entry<String, Long> type : skuTypes.entrySet()) {
            skuStatus.put(new JSONObject().put("type", type.getKey()).put("lastModified", String.valueOf(type.getValue())));
        }
        return ok()
                .put("templateStatus", new JSONObject().put("contentStatus", new JSONArray(byType.values()))
                        .put("collageStatus", categoryStatus("COLLAGES")).put("frameStatus", categoryStatus("FRAMES")))
                .put("ymkStatus", new JSONObject().put("skuStatus", skuStatus))
                .put("noticeStatus", new JSONObject().put("maxId", notices.size()).put("lastModified", noticesLastModified));
    }

    /** The collage or frame templates put in with a category, by category id in the order put in. */
    private Map<Long, List<JSONObject>> categories(String type) {
        Map<Long, List<JSONObject>> byCategory = new LinkedHashMap<>();
        for (JSONObject template : copy(templates)) {
            if (template.has("categoryId") && (type == null || type.equalsIgnoreCase(template.optString("type")))) {
                byCategory.computeIfAbsent(template.optLong("categoryId"), id -> new ArrayList<JSONObject>()).add(template);
            }
        }
        return byCategory;
    }

    private static long lastModified(List<JSONObject> templates) {
        long lastModified = 0;
        for (JSONObject template : templates) {
            lastModified = Math.max(lastModified, template.optLong("stamp"));
        }
        return lastModified;
    }

    /** The status of a type's category tree: one flat level of categories. */
    private JSONObject categoryStatus(String type) throws JSONException {
        JSONArray list = new JSONArray();
        long lastModified = 0;
        for (Map.Entry<Long, List<JSONObject>> category : categories(type).entrySet()) {
            long maxTid = 0;
            for (JSONObject template : category.getValue()) {
                maxTid = Math.max(maxTid, template.optLong("tid"));
            }
            long changed = lastModified(category.getValue());
            lastModified = Math.max(lastModified, changed);
            list.put(new JSONObject().put("categoryId", category.getKey()).put("lastModified", changed)
                    .put("maxTid", maxTid).put("mode", "Normal").put("showNew", false).put("subCategoryList", new JSONArray()));
        }
        return new JSONObject().put("lastModified", lastModified).put("categoryList", new JSONArray()).put("category", list);
    }

    /** The tree of a type's categories (all of them for the root, -1) with their templates. */
    private JSONArray tree(String type, long categoryId) throws JSONException {
        boolean collages = "COLLAGES".equals(type);
        JSONArray tree = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> category : categories(type).entrySet()) {
            if (categoryId != -1 && categoryId != category.getKey()) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (JSONObject template : category.getValue()) {
                JSONObject item = new JSONObject().put("tid", template.optLong("tid")).put("lastModified", template.optLong("stamp"));
                items.put(collages ? item.put("frameNum", template.optInt("frameNum")) : item);
            }
            // The collage parser reads the category's id and time as strings.
            long lastModified = lastModified(category.getValue());
            tree.put(new JSONObject().put("categoryId", collages ? String.valueOf(category.getKey()) : category.getKey())
                    .put("lastModified", collages ? String.valueOf(lastModified) : lastModified)
                    .put(collages ? "collages" : "frames", items).put("subCategoryList", new JSONArray()));
        }
        return tree;
    }

    /** The asked categories, named by their templates, with the newest one's thumbnail as cover. */
    private JSONArray categoryList(String ids) throws JSONException {
        List<String> wanted = Arrays.asList(ids == null ? new String[0] : ids.split(","));
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> category : categories(null).entrySet()) {
            if (wanted.contains(String.valueOf(category.getKey()))) {
                JSONObject newest = category.getValue().get(0);
                for (JSONObject template : category.getValue()) {
                    newest = template.optLong("stamp") > newest.optLong("stamp") ? template : newest;
                }
                String name = newest.optString("categoryName", String.valueOf(category.getKey()));
                out.put(new JSONObject().put("categoryId", category.getKey()).put("name", name).put("internalName", name)
                        .put("coverImgURL", newest.optString("thumbnail")).put("lastModified", lastModified(category.getValue())));
            }
        }
        return out;
    }

    private JSONArray campaignsAfter(long lastModified) {
        JSONArray out = new JSONArray();
        for (JSONObject campaign : copy(campaigns)) {
            if (campaign.optLong("lastModified") > lastModified) {
                out.put(campaign);
            }
        }
        return out;
    }

    private JSONObject adUnitContent(List<String> adUnitIds) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : adUnitIds != null ? adUnitIds : Collections.<String>emptyList()) {
            List<JSONObject> items = adUnitItems.get(id);
            if (items != null) {
                result.put(new JSONObject().put("adUnit", new JSONObject().put("adUnitID", id)).put("adUnitItems", new JSONArray(copy(items))));
            }
        }
        return ok().put("result", result);
    }

    /** Notices newest first, from the one-based index sindex. */
    private JSONObject noticeList(int start, int count) throws JSONException {
        List<JSONObject> all = copy(notices);
        Collections.reverse(all);
        JSONArray page = new JSONArray();
        for (int i = Math.max(1, start) - 1; i < all.size() && page.length() < count; i++) {
            page.put(all.get(i));
        }
        return ok().put("notices", page).put("totalCount", all.size());
    }

    private JSONArray byIds(String tids) {
        List<String> ids = Arrays.asList(tids == null ? new String[0] : tids.split(","));
        JSONArray out = new JSONArray();
        for (JSONObject template : copy(templates)) {
            if (ids.contains(String.valueOf(template.optLong("tid")))) {
                out.put(template);
            }
        }
        return out;
    }

    private JSONArray ofType(String type) {
        return type == null ? new JSONArray(copy(templates)) : withValue("type", type);
    }

    /** The templates whose field key holds value (in any letter case). */
    private JSONArray withValue(String key, String value) {
        JSONArray out = new JSONArray();
        for (JSONObject template : copy(templates)) {
            if (value != null && value.equalsIgnoreCase(template.optString(key))) {
                out.put(template);
            }
        }
        return out;
    }

    /** Ids of one category's templates, newest first, from the one-based index sindex. */
    private JSONObject templateIds(String type, int start, int count) throws JSONException {
        JSONArray all = ofType(type);
        List<String> ids = new ArrayList<>();
        long maxTid = 0;
        for (int i = all.length() - 1; i >= 0; i--) {
            long tid = all.getJSONObject(i).optLong("tid");
            maxTid = Math.max(maxTid, tid);
            if (all.length() - 1 - i >= start - 1 && ids.size() < count) {
                ids.add(String.valueOf(tid));
            }
        }
        return ok().put("templates", String.join(",", ids)).put("templaterevision", all.length())
                .put("templatetotalcount", all.length()).put("rankingrevision", 0).put("maxtid", maxTid);
    }

    /** One category's templates, newest first, from the one-based index sindex. */
    private JSONObject templatePage(String type, int start, int count) throws JSONException {
        JSONArray all = ofType(type);
        JSONArray page = new JSONArray();
        for (int i = all.length() - start; i >= 0 && page.length() < count; i--) {
            page.put(all.get(i));
        }
        return ok().put("templates", page).put("totalCount", all.length()).put("templaterevision", all.length());
    }

    private JSONObject downloadItems(List<String> names) throws JSONException {
        JSONArray items = new JSONArray();
        for (String name : names != null ? names : Collections.<String>emptyList()) {
            byte[] content = files.get(name);
            if (content != null) {
                items.put(new JSONObject().put("name", name).put("url", getBaseUrl() + "/files/" + name)
                        .put("urlFileSize", content.length).put("lastModified", filesPut.get(name)));
            }
        }
        return ok().put("items", items);
    }

    private static JSONArray named(List<JSONObject> list, List<String> names) {
        JSONArray out = new JSONArray();
        for (JSONObject item : copy(list)) {
            if (names == null || names.contains(item.optString("name"))) {
                out.put(item);
            }
        }
        return out;
    }

    private JSONArray skusOfTypes(String types) {
        List<String> wanted = Arrays.asList(types == null ? new String[0] : types.split(","));
        JSONArray out = new JSONArray();
        for (JSONObject sku : copy(skus)) {
            if (wanted.contains(sku.optString("type"))) {
                out.put(sku);
            }
        }
        return out;
    }

    private JSONObject makeupItems(String guids) throws JSONException {
        List<String> wanted = Arrays.asList(guids == null ? new String[0] : guids.split(","));
        JSONArray out = new JSONArray();
        for (JSONObject item : copy(makeupItems)) {
            if (wanted.contains(item.optString("guid"))) {
                out.put(item);
            }
        }
        return ok().put("itemList", out).put("totalCount", out.length());
    }

    private JSONObject brandActivation(String brandId, String deviceId) throws JSONException {
        Brand brand = brandId != null ? brands.get(brandId) : null;
        if (brand == null) {
            return new JSONObject().put("status", "NOTFOUND");
        }
        synchronized (brand) {
            if (brand.expiredDate < System.currentTimeMillis()) {
                return new JSONObject().put("status", "EXPIRED").put("expiredDate", brand.expiredDate);
            }
            if (!brand.devices.contains(deviceId)) {
                if (brand.devices.size() >= brand.deviceLimit) {
                    return new JSONObject().put("status", "EXCEEDLIMITATION");
                }
                brand.devices.add(deviceId);
            }
        }
        return ok().put("expiredDate", brand.expiredDate);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int toInt(String value) {
        return (int) toLong(value);
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The body is k=v pairs joined by '&', sent as they are (not URL-encoded). */
    private static Map<String, List<String>> parse(String body) {
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                List<String> values = params.get(pair.substring(0, eq));
                if (values == null) {
                    values = new ArrayList<>();
                    params.put(pair.substring(0, eq), values);
                }
                values.add(pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** A multipart/form-data body: each part's name and the text after its headers. */
    private static Map<String, List<String>> parseMultipart(String body, String boundary) {
        Map<String, List<String>> params = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name >= 0 && start > name && part.endsWith("\r\n")) {
                params.computeIfAbsent(part.substring(name + 6, part.indexOf('"', name + 6)), k -> new ArrayList<>())
                        .add(part.substring(start + 4, part.length() - 2));
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server on the given port (default: a free one) and prints its base URL. */
    public static void main(String[] args) throws IOException {
        AppApiServer server = new AppApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }
}
