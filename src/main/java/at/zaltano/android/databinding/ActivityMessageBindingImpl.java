/*
 * Maps the message layout's view ids to slots of a bindings array, passes those views to the
 * abstract binding, and keeps a dirty flag for the one pending rebind. With no variables in the
 * layout, setVariable ignores its input, onFieldChange reports no change, and executeBindings only
 * resets the flag.
 */
package at.zaltano.android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import at.zaltano.android.R;

/**
 * Implementation of ActivityMessageBinding, as data binding generates it for a layout without variables.
 */
public class ActivityMessageBindingImpl extends ActivityMessageBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // The slot numbers don't follow the constructor's parameter order: there the buttons come
    // first (slot 4, then slot 3), followed by the title in slot 1 and the web view in slot 2.
    sViewsWithIds.put(R.id.tv_title, 1);
    sViewsWithIds.put(R.id.wv_text, 2);
    sViewsWithIds.put(R.id.btn_cancel, 3);
    sViewsWithIds.put(R.id.btn_accept, 4);
  }

  /**
   * All ones until the constructor's invalidateAll sets it to 1. Zero means no rebind is pending.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public ActivityMessageBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private ActivityMessageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (Button) bindings[4], (Button) bindings[3], (TextView) bindings[1], (WebView) bindings[2]);
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    // Schedules executeBindings, which here does no more than clear the flag.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Accepts any variable id without storing the value.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
