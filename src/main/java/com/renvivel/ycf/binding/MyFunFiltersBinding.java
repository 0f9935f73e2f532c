/*
 * Binds the activity_my_fun_filters layout by mapping its root and four views with ids into public
 * fields. The layout has no variables or observed fields, so executeBindings only takes and clears
 * the dirty flags under the lock. bind() first checks the root's layout tag.
 */
package com.renvivel.ycf.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

import w.SwipeRelativeLayout;

public class MyFunFiltersBinding extends ViewDataBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  public final View backButton;
  public final TextView deleteButton;
  public final RecyclerView stickerRecyclerView;
  public final SwipeRelativeLayout rootLayout;
  public final RelativeLayout topBarArea;
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each number is the view's slot in the array mapBindings returns. Slot 0 is the root, so the
    // constructor asks for 5 slots.
    sViewsWithIds.put(R.id.topBarArea, 1);
    sViewsWithIds.put(R.id.backBtn, 2);
    sViewsWithIds.put(R.id.deleteBtn, 3);
    sViewsWithIds.put(R.id.stickerRecyclerView, 4);
  }

  /**
   * Starts with every bit set, so hasPendingBindings() reports pending work until executeBindings() takes the flags and zeroes
   * them.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public MyFunFiltersBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
    this.backButton = (View) bindings[2];
    this.deleteButton = (TextView) bindings[3];
    this.stickerRecyclerView = (RecyclerView) bindings[4];
    this.rootLayout = (SwipeRelativeLayout) bindings[0];
    // Clears the plain tag that bind() checked, and setRootTag then links this binding to the
    // root.
    this.rootLayout.setTag(null);
    this.topBarArea = (RelativeLayout) bindings[1];
    setRootTag(root);
    // Sets the flags to 1, so hasPendingBindings stays true until the first executeBindings.
    markDirty();
  }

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
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  protected void executeBindings() {
    // There are no expressions to apply, so taking and zeroing the flags under the lock is the
    // whole effect.
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }

  public static MyFunFiltersBinding bind(View view, DataBindingComponent bindingComponent) {
    // Any other tag, including null, makes bind throw RuntimeException before a binding is built.
    if (!"layout/activity_my_fun_filters_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new MyFunFiltersBinding(bindingComponent, view);
  }
}
