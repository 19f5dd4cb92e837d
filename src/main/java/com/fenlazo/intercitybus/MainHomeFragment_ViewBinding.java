/*
 * Injects the views of MainHomeFragment. The constructor looks up each bound id in the given root
 * view and assigns it to the matching fragment field, and unbind clears those fields again.
 */
package com.fenlazo.intercitybus;

import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlazo.intercitybus.appwidget.NestedExpandaleListView;
import com.ruffian.library.RTextView;

public class MainHomeFragment_ViewBinding implements Unbinder {
  private MainHomeFragment target;

  public MainHomeFragment_ViewBinding(MainHomeFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing or has another view type; the quoted
    // field text goes into that error message.
    target.ivGonggao = Utils.findRequiredViewAsType(source, R.id.iv_gonggao, "field 'ivGonggao'", RTextView.class);
    target.ivShishigongjiao = Utils.findRequiredViewAsType(source, R.id.iv_shishigongjiao, "field 'ivShishigongjiao'", RTextView.class);
    target.iv_agedman = Utils.findRequiredViewAsType(source, R.id.iv_agedman, "field 'iv_agedman'", RTextView.class);
    target.iv_xinkabanli = Utils.findRequiredViewAsType(source, R.id.iv_xinkabanli, "field 'iv_xinkabanli'", RTextView.class);
    target.ivMachongzhi = Utils.findRequiredViewAsType(source, R.id.iv_machongzhi, "field 'ivMachongzhi'", RTextView.class);
    target.iv_icchongzhi = Utils.findRequiredViewAsType(source, R.id.iv_icchongzhi, "field 'iv_icchongzhi'", RTextView.class);
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    target.lv_busStation = Utils.findRequiredViewAsType(source, R.id.lv_busStation, "field 'lv_busStation'", NestedExpandaleListView.class);
  }

  @Override
  public void unbind() {
    MainHomeFragment target = this.target;
    // A second unbind call throws, because target is cleared on the first; afterwards every bound
    // field on the fragment is null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivGonggao = null;
    target.ivShishigongjiao = null;
    target.iv_agedman = null;
    target.iv_xinkabanli = null;
    target.ivMachongzhi = null;
    target.iv_icchongzhi = null;
    target.scrollview = null;
    target.lv_busStation = null;
  }
}
