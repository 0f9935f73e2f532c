/*
 * Builds a test-settings screen that shows the current build, server and test-configuration values
 * and lets the user edit them before applying them. onCreate inflates the binding and attaches
 * listeners, and every onResume refills the views through refreshValues. Toggle rows flip their
 * text between "Yes" and "No", and the ad-source rows pick a label from a list dialog. Until Apply
 * is pressed, those texts are the only record of the edits. applySettings reads the texts back,
 * writes them to TestConfigHelper, commits, re-runs PreferenceInitializer and restarts the app.
 * The delete path instead clears TestConfigHelper and restarts.
 */
package com.renvivel.ycf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.binding.TestSettingBinding;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.PreferenceInitializer;
import com.renvivel.ycf.utility.ads.AdNetworkType;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.pf.common.debug.CrashMaker;
import com.pf.common.restart.RestartService;

public class TestSettingActivity extends NewBaseActivity {
  /**
   * Set in onCreate and read by every listener, by refreshValues and by applySettings, so it must
   * exist before any click or resume.
   */
  private TestSettingBinding binding;

  /**
   * Opens a list of force-ad-source labels. Picking one only writes that exact label, e.g. "Client
   * Mediation", into forceAdSourceText. applySettings later stores that string as it is, and
   * nothing is saved before Apply.
   */
  private final View.OnClickListener forceAdSourceListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(TestSettingActivity.this);
      alertDialog.setTitle(R.string.test_setting_select_one_ad_source);

      final ArrayAdapter<String> adapter = new ArrayAdapter<>(
          TestSettingActivity.this, android.R.layout.select_dialog_item);
      adapter.add("Auto");
      adapter.add("None");
      adapter.add("Facebook");
      adapter.add("MoPub");
      adapter.add("Client Mediation");
      adapter.add("Google");

      alertDialog.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // which is the tapped row index, so it maps back to the label added at that position,
          // e.g. 2 gives "Facebook".
          String type = adapter.getItem(which);
          binding.forceAdSourceText.setText(type);
        }
      });
      alertDialog.show();
    }
  };

  /**
   * Uses the same dialog pattern with three labels. The chosen label is converted to a network
   * type by AdNetworkType.toNetworkType only when applySettings runs.
   */
  private final View.OnClickListener adMobMediationSourceListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(TestSettingActivity.this);
      alertDialog.setTitle(R.string.test_setting_select_one_ad_source);

      final ArrayAdapter<String> adapter = new ArrayAdapter<>(
          TestSettingActivity.this, android.R.layout.select_dialog_item);
      adapter.add("Auto");
      adapter.add("Facebook");
      adapter.add("Google");

      alertDialog.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String type = adapter.getItem(which);
          binding.adMobMediationSourceText.setText(type);
        }
      });
      alertDialog.show();
    }
  };

  private final View.OnClickListener javaCrashListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      CrashMaker.JAVA.crash();
    }
  };
  private final View.OnClickListener cCrashListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      CrashMaker.C.crash();
    }
  };
  private final View.OnClickListener clearDataListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showNotImplemented();
    }
  };
  private final View.OnClickListener exportDatabaseListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showNotImplemented();
    }
  };
  private final View.OnClickListener deleteFileListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      confirmDeleteFile();
    }
  };

  private final View.OnClickListener closeListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onBackPressed();
    }
  };

  private final View.OnClickListener applyListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      applySettings();
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before bindListeners, which dereferences the binding's view fields.
    this.binding = (TestSettingBinding) DataBindingUtil.setContentView(this, R.layout.activity_test_setting);
    bindListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refilling on every resume replaces any edit not yet applied with the stored value when the
    // screen comes back to the foreground.
    refreshValues();
  }

  /**
   * The settings buttons and toggle rows are wrapped by getThrottle().throttle. Close, both
   * ad-source rows and both crash buttons are attached directly.
   */
  private void bindListeners() {
    binding.closeButton.setOnClickListener(closeListener);
    binding.deleteFileButton.setOnClickListener(getThrottle().throttle(deleteFileListener));
    binding.applyButton.setOnClickListener(getThrottle().throttle(applyListener));
    binding.clearDataButton.setOnClickListener(getThrottle().throttle(clearDataListener));
    binding.exportDatabaseButton.setOnClickListener(getThrottle().throttle(exportDatabaseListener));
    // Each toggle gets its own listener holding only its text view, so the three rows flip
    // independently.
    binding.isTestServerContainer.setOnClickListener(getThrottle().throttle(new ToggleTextClickListener(binding.isTestServerText)));
    binding.enableLiveFpsContainer.setOnClickListener(getThrottle().throttle(new ToggleTextClickListener(binding.enableLiveFpsText)));
    binding.enableDownloadFileContainer.setOnClickListener(getThrottle().throttle(new ToggleTextClickListener(binding.enableDownloadFileText)));
    binding.forceAdSourceContainer.setOnClickListener(forceAdSourceListener);
    binding.adMobMediationSourceContainer.setOnClickListener(adMobMediationSourceListener);
    binding.makeJavaCrashButton.setOnClickListener(javaCrashListener);
    binding.makeCCrashButton.setOnClickListener(cCrashListener);
  }

  private void refreshValues() {
    binding.currentBuildVersionText.setText(BuildInfo.getBuildNumber());
    binding.currentBCBuildVersionText.setText(BuildInfo.getBcVersion());
    // Read from the preference key "registration_id", or empty if it is absent. applySettings
    // passes whatever this view then shows to setRegId.
    binding.regIdText.setText(PreferenceHelper.getString("registration_id", ""));
    binding.serverUrlText.setText(NetworkManager.getServerUrl());
    binding.isTestServerText.setText(toYesNo(NetworkManager.isTestServer()));
    binding.countryEdit.setText(TestConfigHelper.getInstance().getCountry());
    binding.enableLiveFpsText.setText(toYesNo(TestConfigHelper.getInstance().isDebugLiveFps()));
    binding.enableDownloadFileText.setText(toYesNo(TestConfigHelper.getInstance().isDebugDownloadFile()));
    // The force-ad type is shown as the stored string itself, while the mediation type below is
    // stored as a network type and converted to a name for display. applySettings reverses that
    // with toNetworkType.
    binding.forceAdSourceText.setText(TestConfigHelper.getInstance().getForceADType());
    binding.adMobMediationSourceText.setText(AdNetworkType.toNetworkName(TestConfigHelper.getInstance().getForceADMobMediationType()));
    // Written as decimal text so applySettings can parse it back with Integer.parseInt.
    binding.adExpiredEdit.setText(Integer.toString(TestConfigHelper.getInstance().getAdExpiredTime()));
  }

  private void showNotImplemented() {
    Toast.makeText(getApplicationContext(), "Not implement", Toast.LENGTH_SHORT).show();
  }

  /**
   * OK clears the test configuration and restarts the app, and Cancel has no listener of its own.
   */
  private void confirmDeleteFile() {
    new app.dialogs.AlertDialog.Builder(this)
        .setMessageRes(R.string.test_setting_delete_file_warning)
        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            clearAndRestart();
          }
        })
        .setNegativeButton(R.string.dialog_Cancel, (DialogInterface.OnClickListener) null)
        .show();
  }

  private void clearAndRestart() {
    TestConfigHelper.getInstance().clear();
    restartApp();
  }

  private void restartApp() {
    RestartService.restart(getApplicationContext(), "New setting applied!");
  }

  /**
   * Reads every view first, then parses the only numeric field, then runs all setters, commit,
   * preference initialisation and restart in that order. A bad number returns before any of these
   * steps.
   */
  private void applySettings() {
    TestConfigHelper helper = TestConfigHelper.getInstance();
    boolean useTestServer = isYes(binding.isTestServerText.getText().toString());
    boolean debugLiveFps = isYes(binding.enableLiveFpsText.getText().toString());
    boolean debugDownloadFile = isYes(binding.enableDownloadFileText.getText().toString());
    String country = binding.countryEdit.getText().toString();
    String regId = binding.regIdText.getText().toString();
    String forceAdType = binding.forceAdSourceText.getText().toString();
    String adNetworkName = binding.adMobMediationSourceText.getText().toString();
    // If the ad expiry field is empty or not an integer, parseInt throws NumberFormatException
    // here. It is caught before any setter has run, so no setting is changed.
    int adExpiredTime;
    try {
      // parseInt does not trim, so " 30" fails just like an empty field, while "30" and "-5" both
      // parse.
      adExpiredTime = Integer.parseInt(binding.adExpiredEdit.getText().toString());
    } catch (NumberFormatException e) {
      Toast.makeText(getApplicationContext(), "Invalid ad expired time", Toast.LENGTH_SHORT).show();
      return;
    }

    helper.setUseTestServer(useTestServer);
    helper.setCountry(country);
    helper.setDebugLiveFps(debugLiveFps);
    helper.setRegId(regId);
    helper.setDebugDownloadFile(debugDownloadFile);
    helper.setForceADType(forceAdType);
    helper.setForceADMobMediationType(AdNetworkType.toNetworkType(adNetworkName));
    helper.setAdExpiredTime(adExpiredTime);
    // commit runs after all eight setters and before PreferenceInitializer.initPreferences and the
    // restart.
    helper.commit();
    PreferenceInitializer.initPreferences();
    restartApp();
  }

  private static boolean isYes(String value) {
    // This is an exact, case-sensitive match, so "yes", "No" or empty text all read as false.
    return "Yes".equals(value);
  }

  private static String toYesNo(boolean yes) {
    return yes ? "Yes" : "No";
  }

  private static String invertYesNo(String value) {
    // Any text other than "Yes", including empty text, becomes "Yes", so a blank toggle turns on
    // at its first click.
    return "Yes".equals(value) ? "No" : "Yes";
  }

  // Flips the given text view between "Yes" and "No" on each click.
  private static final class ToggleTextClickListener implements View.OnClickListener {
    /**
     * This is the only state the listener holds. Its text is both read and overwritten on each
     * click.
     */
    private final TextView textView;

    private ToggleTextClickListener(TextView textView) {
      this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
      String value = invertYesNo(textView.getText().toString());
      textView.setText(value);
    }
  }
}
