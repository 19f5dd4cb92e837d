/*
 * Inflates main_home and resolves its title text, search field, banner container and ViewPager,
 * several feature buttons, and an ExpandableListView of stations. Its root is a ScrollView rather
 * than a LinearLayout, so rootView and getRoot carry that type. As with AllInOneCodeBinding,
 * inflate takes a parent and an attach flag, so the root gets layout parameters from that parent.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenlazo.buscommon.R;

/** View binding of layout main_home.xml. */
public final class MainHomeBinding {
	private final ScrollView rootView;
	public final ScrollView scrollView;
	public final TextView titleText;
	public final View searchEdit;
	public final View bannerContainer;
	public final ViewPager bannerPager;
	public final View noticeButton;
	/**
	 * tvTzgg and noticeButton come from different ids and are separate views.
	 */
	public final View tvTzgg;
	public final View sobotButton;
	public final View nearbyButton;
	public final View cardButton;
	public final View rechargeButton;
	public final View chongzhiButton;
	public final View icApplyButton;
	public final View busCodeButton;
	public final ExpandableListView stationListView;

	private MainHomeBinding(ScrollView rootView) {
		this.rootView = rootView;
		// scrollView is the same object as rootView rather than a child lookup, so it is non-null
		// whenever the binding exists.
		this.scrollView = rootView;
		this.titleText = rootView.findViewById(R.id.title_text);
		this.searchEdit = rootView.findViewById(R.id.search_edit);
		this.bannerContainer = rootView.findViewById(R.id.banner_container);
		// bannerPager is typed as the androidx ViewPager. A layout using another pager class under
		// banner_pager makes this assignment throw ClassCastException.
		this.bannerPager = rootView.findViewById(R.id.banner_pager);
		this.noticeButton = rootView.findViewById(R.id.notice_button);
		this.tvTzgg = rootView.findViewById(R.id.tv_tzgg);
		this.sobotButton = rootView.findViewById(R.id.sobot_button);
		this.nearbyButton = rootView.findViewById(R.id.nearby_button);
		this.cardButton = rootView.findViewById(R.id.card_button);
		this.rechargeButton = rootView.findViewById(R.id.recharge_button);
		this.chongzhiButton = rootView.findViewById(R.id.chongzhi_button);
		this.icApplyButton = rootView.findViewById(R.id.ic_apply_button);
		this.busCodeButton = rootView.findViewById(R.id.bus_code_button);
		this.stationListView = rootView.findViewById(R.id.station_list_view);
	}

	public static MainHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.main_home, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		// The cast to ScrollView follows any addView, so a root of the wrong type is already in
		// the parent when the ClassCastException is thrown.
		return new MainHomeBinding((ScrollView) root);
	}

	public ScrollView getRoot() {
		return rootView;
	}
}
