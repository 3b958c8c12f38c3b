/*
 * Shows a two-tab membership screen: tabs pairs each title with a type string, initTabs builds one
 * equally weighted tab view per pair, and initFragments creates one VipCenterFragment per pair
 * with intent_buy_type and the parsed type as arguments. Tab clicks move the pager, and the
 * pager's page listener redraws every tab's selection and underline, keeping both in step through
 * currentPage. onCreate must set tabs, then run findById, before initTabs and initFragments,
 * because those read tabs, tabLayout and viewPager. Swiping starts disabled; setScrollEnabled,
 * reachable through the static instance, either shows the tabs and allows swiping or hides them
 * and blocks it.
 */
package com.quaravik.camera.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.view.CanScrollViewPager;

import java.util.ArrayList;

public class VIPCenterFragmentActivty extends BaseActivityForPrivacy{

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null outside that span.
	 */
	private static VIPCenterFragmentActivty instance ;
	private int buyType;
	private LinearLayout tabLayout;
	/**
	 * Each row is {title, type}; the type is a numeric string that initFragments parses with
	 * Integer.parseInt.
	 */
	private String[][] tabs;
	/**
	 * initFragments appends to this list, and the adapter holds this same list.
	 */
	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private CanScrollViewPager viewPager;// 页卡内容
	/**
	 * Index of the selected page; initTabs and initFragments read it and onPageSelected updates
	 * it.
	 */
	private int currentPage = 0;// 当前页卡编号

	public static VIPCenterFragmentActivty getInstance(){
		return instance;
	}
	private void initFragments() {
		for (int i = 0; i < tabs.length; i++) {
			Fragment f = new VipCenterFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("intent_buy_type", buyType);
			// The parsed type is 0 for the first tab and 1 for the second.
			bundle.putInt("intent_type", Integer.parseInt(tabs[i][1]));
			f.setArguments(bundle);
			fragments.add(f);
		}
		viewPager.setAdapter(new VipPagerAdapter(getSupportFragmentManager(), fragments));
		// With only two pages, a limit of 2 keeps both fragments alive instead of recreating them
		// while paging.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentPage, true);
	}

	private void initTabs() {
		// Clearing first means a second call rebuilds the strip instead of appending duplicate
		// tabs.
		tabLayout.removeAllViews();
		// Width 0 with weight 1 splits the strip equally; this one params object is shared by
		// every tab.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < tabs.length; i++) {
			RelativeLayout mTabLayout = new RelativeLayout(this);
			mTabLayout.setLayoutParams(layoutParams);

			TextView mTabTextView = new TextView(this);
			mTabTextView.setText(tabs[i][0]);
			mTabTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			mTabTextView.setTextColor(getResources().getColorStateList(R.color.fragment_vip_text_selector));
			// Every tab's title, and likewise every underline, gets the same ID; lookups go
			// through each tab's own findViewById, so they do not clash.
			mTabTextView.setId(R.id.tv_vip_tab_title);
			mTabTextView.setGravity(Gravity.CENTER);
			mTabTextView.setLayoutParams(textParams);

			RelativeLayout.LayoutParams underlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(mContext, 1));
			underlineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			TextView divideTextView = new TextView(mContext);
			divideTextView.setId(R.id.tv_vip_underline);
			divideTextView.setBackgroundResource(R.drawable.fragment_vip_underline_selector);

			// The selected tab gets a 2 dp underline and the others 1 dp, matching what
			// onPageSelected applies later.
			if (currentPage == i) {
				mTabLayout.setSelected(true);
				mTabTextView.setSelected(true);
				divideTextView.setSelected(true);
				underlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(mContext, 2));
				underlineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			divideTextView.setLayoutParams(underlineParams);

			mTabLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This inner i shadows the outer loop variable and, for the clicked child, is
					// used as the page number. setSelected on a tab also reaches its title and
					// underline children, while the underline height changes in onPageSelected.
					for (int i = 0; i < tabLayout.getChildCount(); i++) {
						View childView = tabLayout.getChildAt(i);
						if (childView != v) {
							childView.setSelected(false);
						} else {
							childView.setSelected(true);
							viewPager.setCurrentItem(i, true);
						}
					}
				}
			});

			mTabLayout.addView(mTabTextView);
			mTabLayout.addView(divideTextView);
			tabLayout.addView(mTabLayout);
		}
	}
	private void findById() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.vip_center);

		tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
		viewPager = (CanScrollViewPager) findViewById(R.id.vp_vip_center);
		// Swiping stays disabled until setScrollEnabled(1) is called.
		viewPager.setCanScroll(false);
	}
	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				currentPage = pos;
				// Rebuilds layout params for every tab on each page change; for example, selecting
				// page 1 gives tab 1 a 2 dp underline and tab 0 a 1 dp one.
				for (int i = 0; i < tabLayout.getChildCount(); i++) {
					View childView = tabLayout.getChildAt(i);
					TextView childTextView = (TextView) childView.findViewById(R.id.tv_vip_tab_title);
					boolean selected = false;
					TextView childDivideView = (TextView) childView.findViewById(R.id.tv_vip_underline);

					RelativeLayout.LayoutParams underlineParams;
					if (i == pos) {
						underlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(mContext, 2));
						underlineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						selected = true;
					} else{
						underlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(mContext, 1));
						underlineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						selected = false;
					}
					childDivideView.setLayoutParams(underlineParams);
					childView.setSelected(selected);
				}
			}

			@Override
			public void onPageScrollStateChanged(int pos) {
			}

			@Override
			public void onPageScrolled(int pos, float posOffset, int pos2) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivtiy_vip_center);
		instance = this;
		// Defaults to 1 when the Intent carries no buy type.
		buyType = getIntent().getIntExtra("intent_buy_type", 1);
		tabs = new String[][]{{getResources().getString(R.string.vip), "0"}, {getResources().getString(R.string.s_vip), "1"}};
		findById();
		initTabs();
		initFragments();
		// Registered after initFragments, so the initial setCurrentItem does not pass through
		// onPageSelected; initTabs has already drawn the starting tab as selected.
		onClickListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Serves fragments from the list handed in; getItemPosition and instantiateItem only delegate
	 * to the base class.
	 */
	public class VipPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public VipPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

	}
	/**
	 * Type 0 hides the tab strip and blocks swiping, type 1 shows it and allows swiping, and any
	 * other value changes nothing.
	 */
	public void setScrollEnabled(int type) {
		if (type == 0) {
			tabLayout.setVisibility(View.GONE);
			viewPager.setCanScroll(false);
		}else if(type == 1) {
			tabLayout.setVisibility(View.VISIBLE);
			viewPager.setCanScroll(true);
		}
	}
}
