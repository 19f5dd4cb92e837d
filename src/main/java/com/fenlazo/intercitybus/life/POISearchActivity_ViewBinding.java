/*
 * Connects POISearchActivity's view fields to the views of its layout. The constructor looks each
 * one up by id in source and assigns it, and unbind sets them all back to null.
 */
package com.fenlazo.intercitybus.life;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.amap.api.maps2d.MapView;
import com.fenlazo.intercitybus.R;

public class POISearchActivity_ViewBinding implements Unbinder {
  private POISearchActivity target;

  public POISearchActivity_ViewBinding(POISearchActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another type, and names
    // the field in its message.
    target.fanhui = Utils.findRequiredViewAsType(source, R.id.fanhui, "field 'fanhui'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'title'", TextView.class);
    target.sp_scope = Utils.findRequiredViewAsType(source, R.id.sp_scope, "field 'sp_scope'", Spinner.class);
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mMapView'", MapView.class);
    target.tv_address = Utils.findRequiredViewAsType(source, R.id.address, "field 'tv_address'", TextView.class);
    target.btn_ok = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btn_ok'", Button.class);
    target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_currentTime, "field 'tvCurrentTime'", TextView.class);
    target.iv_locater = Utils.findRequiredViewAsType(source, R.id.iv_locater, "field 'iv_locater'", ImageView.class);
  }

  @Override
  public void unbind() {
    POISearchActivity target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fanhui = null;
    target.title = null;
    target.sp_scope = null;
    target.mMapView = null;
    target.tv_address = null;
    target.btn_ok = null;
    target.tvCurrentTime = null;
    target.iv_locater = null;
  }
}
