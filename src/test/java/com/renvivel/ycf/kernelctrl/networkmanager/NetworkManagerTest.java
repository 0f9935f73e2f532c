/*
 * Integration tests for NetworkManager against the local API server from ApiServerTestSupport: the
 * order and fallback of init, status badges, notice and SKU caching, template query, metadata,
 * download and unzip, the push switch and brand requests. Every task reports through a callback
 * adapted by Into into a SettableFuture, which await resolves while idling the main looper. Before
 * each test the static handles of MoreDatabaseProvider and the GetStatusTask cache are cleared,
 * because each Robolectric test gets fresh app data. The shared server records requests across
 * tests, so tests take a mark first and look only at the later requests.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import static com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.future.BrandDeviceRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.BrandTemplateListRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.ExpiredDateResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetSkusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetTemplatesByIdTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetTemplatesTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetSkusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.NoticeListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateIdListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateQueryTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.UpdatePushSwitch;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A task callback that completes a future. */
    private abstract static class Into<R> implements TaskCallback<R, TaskError, Void> {
        final SettableFuture<R> future = SettableFuture.create();

        @Override
        public void onResult(R result) {
            future.set(result);
        }

        @Override
        public void onError(TaskError error) {
            future.setException(new Exception(String.valueOf(error)));
        }

        @Override
        public void onCancel(Void unused) {
            future.cancel(false);
        }
    }

    private static final class StatusInto extends Into<GetStatusResponse> implements GetStatusTask.Callback {
    }

    private static final class NoticesInto extends Into<NoticeListResponse> implements GetTemplatesTask.TemplatesCallback {
    }

    private static final class TemplatesInto extends Into<TemplateListResponse> implements GetTemplatesByIdTask.Callback {
    }

    private static final class ListInto extends Into<TemplateIdListResponse> implements TemplateQueryTask.QueryCallback {
    }

    private static final class SkusInto extends Into<GetSkusResponse> implements GetSkusTask.Callback {
    }

    private static final class PushInto extends Into<Void> implements UpdatePushSwitch.Callback {
    }

    /**
     * Sets every static, non-final field of MoreDatabaseProvider to null by reflection; final
     * fields are left out since they can't be reset this way.
     */
    @Before
    public void forgetDatabaseHandles() throws Exception {
        // Each test has its own app data; the provider's cached handles belong to an earlier one.
        for (Field field : MoreDatabaseProvider.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The status cache is cleared as well, so a status left by an earlier test is not reused.
        GetStatusTask.clearCache();
    }

    @Test
    public void initRunsBeforeAQueuedTask() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // The shared server keeps every request path since it started; only the paths after this
        // mark belong to this test.
        int mark = server.getRequests().size();
        NetworkManager networkManager = new NetworkManager(app);
        StatusInto status = new StatusInto();
        networkManager.addTask(new GetStatusTask(status));

        assertEquals(NetworkManager.ResponseStatus.OK, await(status.future).getStatus());
        List<String> requests = server.getRequests().subList(mark, server.getRequests().size());
        // Although only getStatus was queued, the first request after the mark must be init.
        assertEquals("/service/V2/init", requests.get(0));
        assertTrue(requests.contains("/service/V2/getStatus"));
        // Once init has run, the API domain is the test server's base URL.
        assertEquals(server.getBaseUrl(), NetworkManager.getApiDomain());
    }

    @Test
    public void initTakesTheCountryTheServerPlacesTheDeviceInAndSendsItBackOnTheNextInit() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // The server answers init with TW as the country, which is then kept in the preferences.
        server.setCountryCode("TW");
        await(new NetworkManager(app).getInitFuture());
        assertEquals("TW", PreferenceHelper.getCountryCode());

        // A server that can't place the device keeps the country the app sent.
        server.setCountryCode(null);
        assertEquals("TW", await(new NetworkManager(app).getInitFuture()).getCountryCode());
    }

    @Test
    public void initFailureIsRetriedThenTheBackupServerIsUsed() throws Exception {
        AppApiServer primary = new AppApiServer(0);
        try {
            // The primary fails its next 100 inits, which covers every init in this test.
            primary.failNextInits(100);
            AppApiServer backup = ApiServerTestSupport.server();
            // The config now lists the primary first and then the shared server as the backup.
            ApiServerTestSupport.server(primary, backup);
            int mark = backup.getRequests().size();
            NetworkManager networkManager = new NetworkManager(app);
            // The init moves on to the backup by itself, before any other task needs it.
            await(networkManager.getInitFuture());
            StatusInto status = new StatusInto();
            networkManager.addTask(new GetStatusTask(status));

            await(status.future);
            // The primary must see exactly four init requests and nothing else before the manager
            // moves on to the backup.
            assertEquals(Collections.nCopies(4, "/service/V2/init"), primary.getRequests());
            List<String> requests = backup.getRequests().subList(mark, backup.getRequests().size());
            assertTrue(requests.contains("/service/V2/init"));
            assertTrue(requests.contains("/service/V2/getStatus"));
        } finally {
            primary.stop();
        }
    }

    @Test
    public void statusMarksNewTemplatesWithABadge() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // A FRAMES template with stamp 3 and no zip; feeding the status response to updateBadges
        // must mark the frame item as new.
        server.addTemplate(new JSONObject().put("tid", 7101).put("type", "FRAMES").put("stamp", 3), null);
        NetworkManager networkManager = new NetworkManager(app);
        StatusInto status = new StatusInto();
        networkManager.addTask(new GetStatusTask(status));

        NewBadgeState badges = networkManager.getNewBadgeState();
        badges.updateBadges(await(status.future));
        assertTrue(badges.isItemNew(NewBadgeState.BadgeItemType.FrameItem));
    }

    @Test
    public void noticesArePagedAndServedFromTheNoticeCache() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        server.addNotice(new JSONObject().put("tid", 1).put("title", "First"));
        server.addNotice(new JSONObject().put("tid", 2).put("title", "Second"));
        NetworkManager networkManager = new NetworkManager(app);

        NoticesInto first = new NoticesInto();
        // Notice indexes are one-based, as NoticeAdapter asks for them.
        networkManager.addTask(new GetTemplatesTask(new Date(), 1, 1, false, 10, first));
        // Of the two notices, this page returns Second, and the same notice is stored in the tag
        // DAO as item 1.
        assertEquals("Second", await(first.future).getNotices().iterator().next().getTitle());
        assertEquals("Second", MoreDatabaseProvider.getTagDao().getItem(1).getTitle());

        int mark = server.getRequests().size();
        NoticesInto again = new NoticesInto();
        networkManager.addTask(new GetTemplatesTask(new Date(), 1, 1, false, 10, again));
        assertEquals("Second", await(again.future).getNotices().iterator().next().getTitle());
        // Asking again adds no server request, so the second answer comes from the stored notices.
        assertEquals(mark, server.getRequests().size());
    }

    @Test
    public void templateIsLookedUpThenDownloadedAndUnzippedWithItsFileInfo() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Two entries under one folder: a small JSON file and a three-byte PNG, whose bytes are
        // checked after the unzip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("frame7201/frame.json"));
            out.write("{\"version\":1.0}\n".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("frame7201/frame.png"));
            out.write(new byte[]{1, 2, 3});
        }
        server.addTemplate(new JSONObject().put("tid", 7201).put("guid", "g7201").put("type", "FRAMES").put("stamp", 4), zip.toByteArray());
        NetworkManager networkManager = new NetworkManager(app);

        // The frame list names the template; its metadata is fetched by that id into the template cache.
        ListInto list = new ListInto();
        // Query for FRAMES ordered by New, from 0 with 10 items; the answer holds template ids
        // only.
        networkManager.addTask(new TemplateQueryTask(networkManager, new TemplateQuery(OrderType.New, CategoryType.FRAMES), 0, 10, list));
        List<Long> ids = await(list.future).getTemplateIds();
        assertEquals(Collections.singletonList(7201L), ids);
        TemplatesInto metadata = new TemplatesInto();
        // Fetching by id stores a row in the template metadata DAO and returns the StickerRecord
        // that downloadTemplate takes.
        networkManager.addTask(new GetTemplatesByIdTask(ids, metadata));
        StickerRecord sticker = await(metadata.future).getTemplates().get(0);
        assertNotNull(MoreDatabaseProvider.getTemplateMetadataDao().queryByTemplateId(7201));

        final SettableFuture<Long> done = SettableFuture.create();
        // The download reports success to a completion listener on the manager, with the template
        // id.
        networkManager.addCompletionListener(new NetworkManager.CompletionListener() {
            @Override
            public void onComplete(long id) {
                done.set(id);
            }
        });
        networkManager.downloadTemplate(7201, sticker, null);
        assertEquals(7201L, (long) await(done));
        // Its TemplateFileInfo row points at the folder the zip was unzipped into.
        TemplateRecord row = MoreDatabaseProvider.getTemplateFileInfoDao().findById(7201);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(row.getFolderPath(), "frame.png").toPath()));
    }

    @Test
    public void aTemplateZipWithAnEntryOutsideItsFolderIsRefusedAndGetsNoRow() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("frame7301/frame.json"));
            out.write("{\"version\":1.0}\n".getBytes("UTF-8"));
            // The second entry name climbs two levels out of the template folder.
            out.putNextEntry(new ZipEntry("frame7301/../../escaped.txt"));
            out.write(new byte[]{1});
        }
        server.addTemplate(new JSONObject().put("tid", 7301).put("guid", "g7301").put("type", "FRAMES").put("stamp", 4), zip.toByteArray());
        NetworkManager networkManager = new NetworkManager(app);
        TemplatesInto metadata = new TemplatesInto();
        networkManager.addTask(new GetTemplatesByIdTask(Collections.singletonList(7301L), metadata));
        StickerRecord sticker = await(metadata.future).getTemplates().get(0);

        final SettableFuture<Long> failed = SettableFuture.create();
        // A refused zip must reach the error listener with the template id, and no
        // TemplateFileInfo row may be written for it.
        networkManager.addErrorListener(new NetworkManager.ErrorListener() {
            @Override
            public void onError(long id, TaskError error) {
                failed.set(id);
            }
        });
        networkManager.downloadTemplate(7301, sticker, null);
        assertEquals(7301L, (long) await(failed));
        assertFalse(MoreDatabaseProvider.getTemplateFileInfoDao().exists(7301));
    }

    @Test
    public void skusAreFetchedThenServedFromTheSkuCache() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // Start 0 and end Long.MAX_VALUE give the SKU an open-ended date range.
        server.addSku(new JSONObject().put("skuId", 31).put("guid", "sku31").put("type", "instant_beautify")
                .put("lastModified", 2).put("startDate", 0).put("endDate", Long.MAX_VALUE));
        NetworkManager networkManager = new NetworkManager(app);

        SkusInto fetched = new SkusInto();
        // The first call, with true as its second argument, fetches from the server and returns
        // the SKU's guid.
        networkManager.addTask(new GetSkusTask(Collections.singletonList("instant_beautify"), true, false, fetched));
        assertEquals("sku31", await(fetched.future).getSkus().iterator().next().getGuid());

        int mark = server.getRequests().size();
        SkusInto cached = new SkusInto();
        networkManager.addTask(new GetSkusTask(Collections.singletonList("instant_beautify"), false, false, cached));
        assertEquals("sku31", await(cached.future).getSkus().iterator().next().getGuid());
        // The call with false adds no server request, so it is answered from the SKU cache.
        assertEquals(mark, server.getRequests().size());
    }

    @Test
    public void pushSwitchIsSentOnAndOff() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        NetworkManager networkManager = new NetworkManager(app);

        // Sends on and then off; after each, the switch stored by the server for the device's
        // channel id must match the value sent.
        for (boolean on : new boolean[]{true, false}) {
            PushInto sent = new PushInto();
            networkManager.addTask(new UpdatePushSwitch(on, sent));
            await(sent.future);
            // The device's push id, as it stands once the Baidu registration ran before the task.
            assertEquals(on, server.getPushSwitch(DeviceInfo.getChannelId(app, networkManager)));
        }
    }

    @Test
    public void brandActivationAnswersAreShownAsTheirMessages() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // One brand expires a day from now (86400000 ms ahead); the other expired 1000 ms after
        // the epoch.
        server.addBrand("brand-ok", System.currentTimeMillis() + 86400_000L, 5);
        server.addBrand("brand-old", 1000L, 5);
        NetworkManager networkManager = new NetworkManager(app);

        ExpiredDateResponse ok = (ExpiredDateResponse) await(networkManager.submit(new BrandDeviceRequest("brand-ok", "device-1")));
        assertEquals(NetworkManager.ResponseStatus.OK, ok.getStatus());

        // The expected text is the expired-error string filled with the expiry time 1000 formatted
        // as yyyy/MM/dd HH:mm:ss in the default locale; an unknown brand gets the not-found
        // string.
        String expired = String.format(app.getString(R.string.consultation_error_expired),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(1000L));
        assertEquals(expired, failureOf(networkManager, "brand-old"));
        assertEquals(app.getString(R.string.consultation_error_not_found), failureOf(networkManager, "brand-none"));
    }

    @Test
    public void aBrandsTemplateListHoldsOnlyThatBrandsTemplates() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        for (int tid = 7401; tid <= 7402; tid++) {
            // Two templates, each under its own brand id, shop-7401 and shop-7402, with empty
            // zips.
            server.addTemplate(new JSONObject().put("tid", tid).put("type", "FUN_STICKER_16TO9").put("brandId", "shop-" + tid), new byte[0]);
        }
        NetworkManager networkManager = new NetworkManager(app);

        // The request stores the templates the server lists for the brand.
        await(networkManager.submit(new BrandTemplateListRequest(new TemplateQuery(OrderType.Custom, CategoryType.FUN_STICKER_16TO9), "shop-7402")));
        assertNotNull(MoreDatabaseProvider.getTemplateMetadataDao().queryByTemplateId(7402));
        // Only the requested brand's template gets a metadata row; the other brand's template gets
        // none.
        assertEquals(null, MoreDatabaseProvider.getTemplateMetadataDao().queryByTemplateId(7401));
    }

    /**
     * Submits a brand activation that must fail and returns the message of the
     * ExecutionException's cause. The cause must not be a ClassCastException, so a failure from
     * casting the answer to the wrong type can't pass as the expected message.
     */
    private static String failureOf(NetworkManager networkManager, String brandId) throws Exception {
        try {
            await(networkManager.submit(new BrandDeviceRequest(brandId, "device-1")));
            fail();
            return null;
        } catch (ExecutionException e) {
            assertFalse(e.getCause() instanceof ClassCastException);
            return e.getCause().getMessage();
        }
    }
}
