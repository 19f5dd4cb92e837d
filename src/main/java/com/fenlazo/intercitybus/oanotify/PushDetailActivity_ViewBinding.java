/*
 * Binds five views of the push detail screen into the activity's fields and clears them again on
 * unbind. Each lookup throws, naming the field, when the id is missing or the view has another
 * type, so layout and field types must agree. Field fanhui is filled from id back_button.
 */
package com.fenlazo.intercitybus.oanotify;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlazo.intercitybus.R;

public class PushDetailActivity_ViewBinding implements Unbinder {
  private PushDetailActivity target;

  public PushDetailActivity_ViewBinding(PushDetailActivity target) {
    // With no explicit root, views are searched from the window's decor view, so the activity's
    // content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PushDetailActivity_ViewBinding(PushDetailActivity target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.ok = Utils.findRequiredViewAsType(source, R.id.ok, "field 'ok'", Button.class);
    target.fanhui = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'fanhui'", ImageView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'tv_title'", TextView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.content_text, "field 'tv_content'", TextView.class);
  }

  @Override
  public void unbind() {
    PushDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.ok = null;
    target.fanhui = null;
    target.tv_title = null;
    target.tv_content = null;
  }
}
