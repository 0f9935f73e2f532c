/*
 * Handles entering consultation mode with a brand id. A flow made by Builder either prompts for
 * the id or uses the one given, then switches the server preference and checks the id and device
 * with the server for an expiry date. On success it clears local sticker data, stores the id,
 * expiry and server choice, downloads the stickers and asks the user to restart. On failure it
 * restores the previous server preference and shows an error dialog that runs the retry action.
 * The static checks read ConsultationPreference, so the mode is on only while an unexpired id is
 * stored and the test server is selected.
 */
package com.renvivel.ycf.consultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.renvivel.ycf.BusyIndicatorHost;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.TryFunStickerDao;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.BrandDeviceRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.ExpiredDateResponse;
import com.renvivel.ycf.utility.PreferenceInitializer;
import com.renvivel.ycf.widgetpool.dialogs.InputTextDialog;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.guava.FutureChain;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.ActivityChecker;

import java.io.File;
import java.util.List;

import app.dialogs.AlertDialog;

public final class ConsultationModeUnit {
    /**
     * Default retry action, also used when null is passed.
     */
    private static final Runnable noOp = Runnables.doNothing();

    /**
     * {@code true} if consultation mode is enabled.
     */
    public static boolean isConsultationMode() {
        return hasValidBrandId() && ConsultationPreference.isUseTestServer();
    }

    /**
     * {@code true} if valid brand id entered.
     */
    public static boolean hasValidBrandId() {
        return !TextUtils.isEmpty(ConsultationPreference.getBrandId()) && !isExpired();
    }

    /**
     * The stored expiry defaults to 0, so this is true when nothing is stored; an expiry of
     * Long.MAX_VALUE from a skipped check never expires.
     */
    public static boolean isExpired() {
        return ConsultationPreference.getExpiredDate() < System.currentTimeMillis();
    }

    /**
     * Builder for {@link ConsultationFlow}.
     */
    public static final class Builder {
        private final Activity activity;
        private final BusyIndicatorHost busyIndicatorContext;
        private boolean showInputDialog;
        /**
         * On unless turned off; it only has an effect in offline mode, see shouldSkipServerCheck.
         */
        private boolean checkServer = true;
        private String brandId;
        private String serverName;
        private Runnable retryAction = noOp;

        public Builder(Activity activity, BusyIndicatorHost busyIndicatorContext) {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity can't be null");
            this.busyIndicatorContext =
                    ObjectUtils.requireNonNullWithMessage(busyIndicatorContext, "busyIndicatorContext can't be null");
        }

        /**
         * Set to {@code true} to prompt an input dialog. If not set or set to {@code false}, the brand id set on this builder is verified directly.
         */
        public Builder setShowInputDialog(boolean showInputDialog) {
            this.showInputDialog = showInputDialog;
            return this;
        }

        /**
         * Set to {@code true} to do device checking.
         */
        public Builder setCheckServer(boolean checkServer) {
            this.checkServer = checkServer;
            return this;
        }

        /**
         * Set the brand id to be checked.
         */
        public Builder setBrandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        /**
         * Server name. "testbed" to use test server; "production" to use normal production server. Other values leave the server setting unchanged.
         */
        public Builder setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        /**
         * Sets action to perform after the error dialog is confirmed.
         */
        public Builder setRetryAction(Runnable retryAction) {
            this.retryAction = (retryAction != null) ? retryAction : noOp;
            return this;
        }

        /**
         * Builds a {@link ConsultationFlow}.
         */
        public ConsultationFlow build() {
            return new ConsultationFlow(this);
        }

        /**
         * Builds and starts a {@link ConsultationFlow}.
         */
        public ConsultationFlow buildAndStart() {
            ConsultationFlow flow = build();
            flow.start();
            return flow;
        }
    }

    /**
     * State of one attempt. brandId is not final because the input dialog replaces it.
     */
    public static final class ConsultationFlow {
        private final Activity activity;
        private final BusyIndicatorHost busyIndicatorContext;
        private final boolean checkServer;
        private String brandId;
        private final boolean showInputDialog;
        private final String serverName;
        private final Runnable retryAction;

        private ConsultationFlow(Builder builder) {
            this.activity = builder.activity;
            this.busyIndicatorContext = builder.busyIndicatorContext;
            this.checkServer = builder.checkServer;
            this.brandId = builder.brandId;
            this.showInputDialog = builder.showInputDialog;
            this.serverName = builder.serverName;
            this.retryAction = builder.retryAction;
        }

        private void start() {
            if (showInputDialog) {
                promptBrandId();
            } else {
                verifyAndEnter();
            }
        }

        /**
         * The dialog starts with the stored id as its text.
         */
        private void promptBrandId() {
            String oldBrandId = ConsultationPreference.getBrandId();
            new InputTextDialog.Builder(activity).setMessage(R.string.brand_id_enter_hint) //
                    .setInitialText(oldBrandId) //
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inputDialog, int which) {
                            brandId = ((InputTextDialog) inputDialog).getInputText().trim();
                            // Entering the stored id again, ignoring case, starts no check.
                            if (!ConsultationPreference.getBrandId().equalsIgnoreCase(brandId)) {
                                verifyAndEnter();
                            }
                        }
                    }).build();
        }

        private void verifyAndEnter() {
            // An empty id, whether null or empty after trimming, clears the stored id and asks for
            // a restart instead of checking.
            if (TextUtils.isEmpty(brandId)) {
                resetAndCloseApp(activity, brandId);
                return;
            }

            final BusySession busy = busyIndicatorContext.showBusyIndicator();
            // The current server is taken before activate changes the preference, so a failure can
            // put it back.
            final Server oldServer = selectServer();
            // An unknown or null name gives NONE, whose activate leaves the preference unchanged.
            final Server newServer = Server.fromName(serverName);
            FutureChain.of(newServer.activate()) //
                    .transformAsync(new AsyncFunction<String, ExpiredDateResponse>() {
                        @Override
                        public ListenableFuture<ExpiredDateResponse> apply(String serverAddress) {
                            return fetchExpiry();
                        }
                    }) //
                    .addCallback(ActivityChecker.wrap(ActivityChecker.of(activity), new AbstractFutureCallback<ExpiredDateResponse>() {
                        @Override
                        public void onSuccess(ExpiredDateResponse response) {
                            onExpiryFetched(response);
                        }

                        public void onExpiryFetched(ExpiredDateResponse response) {
                            busy.close();
                            // The app state is reset first, and then the id, expiry and server
                            // choice are written after that reset.
                            resetAppState();
                            ConsultationPreference.setBrandId(brandId);
                            ConsultationPreference.setExpiredDate(response.getExpiredDate());
                            // The server flag is written again here because only success should
                            // keep it; the failure path restores the old one.
                            newServer.applyPreference();
                            enterConsultation(activity, busyIndicatorContext, brandId);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            busy.close();
                            oldServer.applyPreference();
                            // Server status errors show the server's own message; any other
                            // failure shows the generic network message.
                            String msg = (t instanceof NetworkManager.StatusErrorException)
                                    ? t.getMessage()
                                    : activity.getString(R.string.network_not_available);
                            showNetworkError(activity, msg);
                        }
                    }));
        }

        private ListenableFuture<ExpiredDateResponse> fetchExpiry() {
            if (shouldSkipServerCheck()) {
                // Offline with checking turned off, the flow goes on with an expiry of
                // Long.MAX_VALUE, so isExpired stays false.
                return Futures.immediateFuture(new ExpiredDateResponse(Long.MAX_VALUE));
            }

            // The device is identified by its ANDROID_ID setting.
            String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            return NetworkManager.getInstance().submit(new BrandDeviceRequest(brandId, device));
        }

        private boolean shouldSkipServerCheck() {
            // Skipped only when offline and checking is off; when online, the server is always
            // asked.
            return NetworkManager.isOfflineMode() && !checkServer;
        }

        private void enterConsultation(
                final Activity activity,
                BusyIndicatorHost busyIndicatorContext,
                final String brandId) {
            final BusySession busy = busyIndicatorContext.showBusyIndicator();
            final FunStickerConsultationAdapter adapter = new FunStickerConsultationAdapter(activity, null);
            // The adapter's isDownloading future completes first and then downloadAll runs; a
            // failure in either shows the network error.
            FutureCallbacks.addCallback(Futures.transformAsync(adapter.isDownloading(),
                    new AsyncFunction<List<StickerRecord>, List<File>>() {
                        @Override
                        public ListenableFuture<List<File>> apply(List<StickerRecord> stickers) {
                            return adapter.downloadAll();
                        }
                    }, com.google.common.util.concurrent.MoreExecutors.directExecutor()), new AbstractFutureCallback<List<File>>() {
                @Override
                public void onSuccess(List<File> files) {
                    onStickersDownloaded(files);
                }

                public void onStickersDownloaded(List<File> files) {
                    busy.close();
                    showCloseAppDialog(activity, brandId, activity.getString(R.string.close_app_after_enter_consultation));
                }

                @Override
                public void onFailure(Throwable t) {
                    busy.close();
                    showNetworkError(activity, activity.getString(R.string.network_not_available));
                }
            });
        }

        private void showNetworkError(Activity activity, String message) {

            new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(R.string.dialog_Ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs the retry action on OK; by default it does nothing.
                                    retryAction.run();
                                }
                            })
                    .setPositiveButtonColor(activity.getResources().getColor(R.color.no_network_dialog_ok))
                    .show();
        }
    }

    /**
     * NONE has an empty name and keeps the base applyPreference, which does nothing.
     */
    private enum Server {
        PRODUCTION("production") {
            @Override
            void applyPreference() {
                setTestServer(false);
            }
        }, TEST_BED("testbed") {
            @Override
            void applyPreference() {
                setTestServer(true);
            }
        }, NONE("");

        final String name;

        Server(String name) {
            this.name = name;
        }

        /**
         * Matches case-insensitively, so "TestBed" gives TEST_BED; "" matches NONE, and null or
         * any other value falls through to NONE.
         */
        private static Server fromName(String value) {
            for (Server s : Server.values()) {
                if (s.name.equalsIgnoreCase(value)) {
                    return s;
                }
            }
            return NONE;
        }

        void applyPreference() {}

        /**
         * Writes the server flag, then wraps the address from NetworkManager in an already
         * completed future.
         */
        public ListenableFuture<String> activate() {
            applyPreference();
            return Futures.immediateFuture(NetworkManager.fetchServerAddress());
        }
    }

    /**
     * Cancels sticker downloads, reinitialises preferences and clears both sticker tables, opening
     * the readable database between the two clears.
     */
    private static void resetAppState() {
        FunStickerBaseAdapter.cancelAllDownloads();
        PreferenceInitializer.initPreferences();
        FunStickerDao.getInstance().clearAll();
        MoreDatabaseProvider.getInstance().getMoreReadableDb();
        TryFunStickerDao.getInstance().clearAll();

        // disable tutorial
        PreferenceHelper.setBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", true);
    }

    private static void setTestServer(boolean useTestServer) {
        ConsultationPreference.setUseTestServer(useTestServer);
    }

    private static Server selectServer() {
        return ConsultationPreference.isUseTestServer() ? Server.TEST_BED : Server.PRODUCTION;
    }

    /**
     * Used for an empty id and after expiry; storing an empty id turns consultation mode off.
     */
    private static void resetAndCloseApp(Activity activity, String brandId) {
        resetAppState();
        ConsultationPreference.setBrandId("");
        showCloseAppDialog(activity, brandId, activity.getString(R.string.brand_id_close_app));
    }

    private static void showCloseAppDialog(final Activity activity, final String brandId, String msg) {
        showBrandRestartDialog(activity, brandId, msg);
    }

    private static void showBrandRestartDialog(final Activity activity, final String brandId, String msg) {
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(
                R.string.dialog_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartApp(activity, brandId);
                    }
                }).setPositiveButtonColor( //
                activity.getResources().getColor(R.color.no_network_dialog_ok)).show();
    }

    /**
     * The restart reason only differs by whether a non-empty brand id is given.
     */
    private static void restartApp(Activity activity, String brandId) {
        RestartService.restart(activity.getApplicationContext(),
                (brandId != null && !brandId.isEmpty()) ? "Restart with Brand ID: " + brandId :
                        "Restart without Brand ID");
    }

    public static String getBrandId() {
        return ConsultationPreference.getBrandId();
    }

    /**
     * Shown only when a stored id has expired. The dialog cannot be cancelled, and OK clears the
     * id and asks for a restart.
     */
    public static void showExpiredDialog(final Activity activity) {
        if (hasExpiredBrandId()) {
            String msg = ExpiredDateResponse.describeStatus( //
                    NetworkManager.ResponseStatus.EXPIRED, ConsultationPreference.getExpiredDate());
            AlertDialog alertDialog = new AlertDialog.Builder(activity) //
                    .setMessage(msg) //
                    .setPositiveButton(R.string.dialog_Ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetAndCloseApp(activity, "");
                                }
                            }).setPositiveButtonColor(activity.getResources().getColor(R.color.no_network_dialog_ok))
                    .create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    public static void updatePreviewVisibility(View parent) {
        int visibility = ConsultationModeUnit.isConsultationMode() ? View.VISIBLE : View.GONE;
        parent.findViewById(R.id.consultation_mode_preview_text).setVisibility(visibility);
    }

    /**
     * Unlike hasValidBrandId, this is true only when an id is stored and its expiry has passed.
     */
    private static boolean hasExpiredBrandId() {
        return !TextUtils.isEmpty(ConsultationPreference.getBrandId()) && isExpired();
    }
}
