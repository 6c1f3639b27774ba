/*
 * Holds the message layout's title, HTML web view and its accept and cancel buttons as final
 * fields, filled once by this constructor with views that the generated Impl finds by id.
 */
package at.zaltano.android.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_message, as data binding generates it.
 */
public abstract class ActivityMessageBinding extends ViewDataBinding {
  public final Button btnAccept;

  public final Button btnCancel;

  public final TextView tvTitle;

  public final WebView wvText;

  /**
   * The Impl passes 0 as localFieldCount because this layout observes nothing.
   */
  protected ActivityMessageBinding(DataBindingComponent component, View root, int localFieldCount,
      Button btnAccept, Button btnCancel, TextView tvTitle, WebView wvText) {
    super(component, root, localFieldCount);
    this.btnAccept = btnAccept;
    this.btnCancel = btnCancel;
    this.tvTitle = tvTitle;
    this.wvText = wvText;
  }
}
