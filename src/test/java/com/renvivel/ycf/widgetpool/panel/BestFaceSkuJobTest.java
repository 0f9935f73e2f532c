package com.renvivel.ycf.widgetpool.panel;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.sku.SkuManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.about.BuildInfo;

import apiserver.AppApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SKUs that the launcher fetches at the app's start come first in best face. A class of its own, so that it runs in a JVM
 * of its own, as the app starts in a new process: the network manager's task queue and the SKU manager are statics that the
 * other face tests' editors would leave behind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BestFaceSkuJobTest {
    @Test
    public void aSkuTheLauncherFetchedIsOfferedFirstInBestFace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppApiServer server = ApiServerTestSupport.server();
        server.addSku(new JSONObject().put("skuId", 31).put("guid", "sku31").put("type", "instant_beautify").put("name", "Spring look")
                .put("lastModified", 2).put("startDate", 0).put("endDate", Long.MAX_VALUE)
                .put("items", new JSONArray().put(new JSONObject().put("guid", "natural"))));
        new NetworkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", BuildInfo.getVersionName());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Asked only once the SKUs are requested: before, the manager may still drop its cache.
        waitFor(() -> server.getRequests().contains("/service/V2/getSkus"));
        waitFor(() -> !SkuManager.getInstance().getAvailableIds("instant_beautify").isEmpty());

        EditViewActivity activity = FaceJobsTest.openFaceTool(R.id.bottomToolBarBestFaceBtn);
        final HorizontalGridView grid = EditorTestSupport.shownIn(activity, R.id.beautifyTemplateMenu);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1 && grid.getChildCount() > 1);
        // The SKU comes first; a tap opens its style menu with the SKU's items.
        View sku = grid.getChildAt(0);
        EditorTestSupport.assertOnScreen(sku.findViewById(R.id.bestFaceItemImage));
        grid.performItemClick(sku, 0, grid.getAdapter().getItemId(0));
        final ViewGroup styles = activity.findViewById(R.id.bestFacePanelStyleItemMenu);
        waitFor(() -> activity.findViewById(R.id.bestFacePanelStyleMenuItemContainer).isShown() && styles.getChildCount() == 1);
    }
}
