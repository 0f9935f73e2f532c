/*
 * Binds the activity_test_setting layout used by TestSettingActivity, mapping its root and 29
 * views with ids into fields through one mapBindings call. Several fields take views whose ids use
 * different names, e.g. countryContainer is the view with id countryBtn. The layout has no
 * variables or observed fields, so binding work only sets and clears the dirty flags under the
 * lock. bind() accepts only a root tagged "layout/activity_test_setting_0".
 */
package com.renvivel.ycf.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

public class TestSettingBinding extends ViewDataBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  public final RelativeLayout adExpiredContainer;
  public final EditText adExpiredEdit;
  public final TextView adMobMediationSourceText;
  public final RelativeLayout adMobMediationSourceContainer;
  public final TextView clearDataButton;
  public final ImageView closeButton;
  public final RelativeLayout countryContainer;
  public final EditText countryEdit;
  public final TextView currentBCBuildVersionText;
  public final TextView currentBuildVersionText;
  public final Button deleteFileButton;
  public final LinearLayout deleteWriteButtonContainer;
  public final RelativeLayout enableDownloadFileContainer;
  public final TextView enableDownloadFileText;
  public final RelativeLayout enableLiveFpsContainer;
  public final TextView enableLiveFpsText;
  public final TextView exportDatabaseButton;
  public final RelativeLayout forceAdSourceContainer;
  public final TextView forceAdSourceText;
  public final RelativeLayout isTestServerContainer;
  public final TextView isTestServerText;
  public final TextView makeCCrashButton;
  public final TextView makeJavaCrashButton;
  /**
   * Private, unlike the other views, and used only to clear its tag in the constructor.
   */
  private final RelativeLayout rootLayout;
  private static final SparseIntArray sViewsWithIds;


  /**
   * These fields sit after the static table but are still assigned in the constructor like the
   * others.
   */
  public final TextView regIdText;
  public final TextView regIdTitle;
  public final TextView serverUrlField;
  public final TextView serverUrlText;
  public final Button applyButton;
  public final RelativeLayout topToolBar;

  /**
   * Starts with all bits set, so hasPendingBindings() is true until executeBindings() has run once. markDirty narrows the flags
   * to a single bit.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each number indexes the array from mapBindings. Slot 0 is the root, so ids 1 to 29 need the
    // 30 slots the constructor requests. A new id needs both a new slot here and a larger count
    // there.
    sViewsWithIds.put(R.id.testSettingTopToolBar, 1);
    sViewsWithIds.put(R.id.closeTestSettingBtn, 2);
    sViewsWithIds.put(R.id.clearDataBtn, 3);
    sViewsWithIds.put(R.id.exportDatabaseBtn, 4);
    sViewsWithIds.put(R.id.makeJavaCrashBtn, 5);
    sViewsWithIds.put(R.id.makeCCrashBtn, 6);
    sViewsWithIds.put(R.id.currentBuildVersionText, 7);
    sViewsWithIds.put(R.id.currentBCBuildVersionText, 8);
    sViewsWithIds.put(R.id.regIdTitle, 9);
    sViewsWithIds.put(R.id.regIdText, 10);
    sViewsWithIds.put(R.id.serverUrlField, 11);
    sViewsWithIds.put(R.id.serverUrlText, 12);
    sViewsWithIds.put(R.id.isTestServerBtn, 13);
    sViewsWithIds.put(R.id.isTestServerText, 14);
    sViewsWithIds.put(R.id.countryBtn, 15);
    sViewsWithIds.put(R.id.countryText, 16);
    sViewsWithIds.put(R.id.enableLiveFpsBtn, 17);
    sViewsWithIds.put(R.id.enableLiveFpsText, 18);
    sViewsWithIds.put(R.id.enableDownloadFileBtn, 19);
    sViewsWithIds.put(R.id.enableDownloadFileText, 20);
    sViewsWithIds.put(R.id.forceAdSourceBtn, 21);
    sViewsWithIds.put(R.id.forceAdSourceText, 22);
    sViewsWithIds.put(R.id.adMobMediationSourceBtn, 23);
    sViewsWithIds.put(R.id.adMobMediationSSourceText, 24);
    sViewsWithIds.put(R.id.adExpiredBtn, 25);
    sViewsWithIds.put(R.id.adExpiredText, 26);
    sViewsWithIds.put(R.id.deleteWriteBtnContainer, 27);
    sViewsWithIds.put(R.id.deleteFileBtn, 28);
    sViewsWithIds.put(R.id.testSettingApplyBtn, 29);
  }

  public TestSettingBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // Each cast below must match the view's type in the layout, or a ClassCastException is thrown
    // in this constructor.
    Object[] bindings = mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds);
    // adExpiredContainer and adExpiredEdit are the views with ids adExpiredBtn and adExpiredText.
    this.adExpiredContainer = (RelativeLayout) bindings[25];
    this.adExpiredEdit = (EditText) bindings[26];
    // This is the view whose id is adMobMediationSSourceText.
    this.adMobMediationSourceText = (TextView) bindings[24];
    this.adMobMediationSourceContainer = (RelativeLayout) bindings[23];
    this.clearDataButton = (TextView) bindings[3];
    this.closeButton = (ImageView) bindings[2];
    // countryContainer and countryEdit come from ids countryBtn and countryText, and
    // TestSettingActivity reads and writes countryEdit.
    this.countryContainer = (RelativeLayout) bindings[15];
    this.countryEdit = (EditText) bindings[16];
    this.currentBCBuildVersionText = (TextView) bindings[8];
    this.currentBuildVersionText = (TextView) bindings[7];
    this.deleteFileButton = (Button) bindings[28];
    this.deleteWriteButtonContainer = (LinearLayout) bindings[27];
    this.enableDownloadFileContainer = (RelativeLayout) bindings[19];
    this.enableDownloadFileText = (TextView) bindings[20];
    this.enableLiveFpsContainer = (RelativeLayout) bindings[17];
    this.enableLiveFpsText = (TextView) bindings[18];
    this.exportDatabaseButton = (TextView) bindings[4];
    this.forceAdSourceContainer = (RelativeLayout) bindings[21];
    this.forceAdSourceText = (TextView) bindings[22];
    // isTestServerContainer is the view with id isTestServerBtn, the row that TestSettingActivity
    // makes toggle isTestServerText.
    this.isTestServerContainer = (RelativeLayout) bindings[13];
    this.isTestServerText = (TextView) bindings[14];
    this.makeCCrashButton = (TextView) bindings[6];
    this.makeJavaCrashButton = (TextView) bindings[5];
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.regIdText = (TextView) bindings[10];
    this.regIdTitle = (TextView) bindings[9];
    this.serverUrlField = (TextView) bindings[11];
    this.serverUrlText = (TextView) bindings[12];
    // applyButton is testSettingApplyBtn, and topToolBar in slot 1 is testSettingTopToolBar.
    this.applyButton = (Button) bindings[29];
    this.topToolBar = (RelativeLayout) bindings[1];
    setRootTag(root);
    // Sets the flags to 1, so hasPendingBindings is true until executeBindings first runs.
    markDirty();
  }

  /**
   * Resets the flags to a single bit under the lock, then calls requestRebind() outside the lock.
   */
  public void markDirty() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /** The layout has no variables or observed fields: a full rebind is the only invalidation. */
  @Override
  public void invalidateAll() {
    markDirty();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // The layout declares no variables, so every id is rejected with false.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No fields are observed, so no change is ever reported.
    return false;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      // True from construction or any markDirty until executeBindings takes the flags.
      return mDirtyFlags != 0;
    }
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // Flags are swapped out under the lock, and no view is updated because the layout has no
      // expressions.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }

  public static TestSettingBinding bind(View view, DataBindingComponent bindingComponent) {
    // The layout tag is checked before the constructor clears it, and a missing or different tag
    // throws.
    if (!"layout/activity_test_setting_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new TestSettingBinding(bindingComponent, view);
  }
}
