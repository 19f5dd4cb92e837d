/*
 * Sets LoginActivity's btn_sendCode to the send_sms_button view from the given root view, and sets
 * it back to null in unbind.
 */
package com.fenlazo.intercitybus;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the layout lacks send_sms_button.
    target.btn_sendCode = Utils.findRequiredViewAsType(source, R.id.send_sms_button, "field 'btn_sendCode'", Button.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // target is cleared by the first unbind(), so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_sendCode = null;
  }
}
