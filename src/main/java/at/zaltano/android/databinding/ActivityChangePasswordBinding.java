/*
 * Holds the four views of the change-password layout that have ids, as final fields set once by
 * this constructor. The generated Impl subclass finds the views in the inflated tree and passes
 * them in.
 */
package at.zaltano.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_change_password, as data binding generates it.
 */
public abstract class ActivityChangePasswordBinding extends ViewDataBinding {
  public final Button btnAccept;

  public final EditText etNewPassword;

  public final EditText etNewPasswordConfirmation;

  public final TextView tvTitle;

  /**
   * localFieldCount is the number of observed fields; the Impl passes 0 because the layout has no
   * variables.
   */
  protected ActivityChangePasswordBinding(DataBindingComponent component, View root,
      int localFieldCount, Button btnAccept, EditText etNewPassword,
      EditText etNewPasswordConfirmation, TextView tvTitle) {
    super(component, root, localFieldCount);
    this.btnAccept = btnAccept;
    this.etNewPassword = etNewPassword;
    this.etNewPasswordConfirmation = etNewPasswordConfirmation;
    this.tvTitle = tvTitle;
  }
}
