package com.ZallaVio.ISGameSDK;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * FB 分享/邀請/好友清單等動作的載體 Activity:
 * 以 intent 的 "parameters" bundle 為參數加入無畫面的 ShareFragmentFB,
 * 動作結束時由 fragment 關閉本 Activity。Activity results reach the fragment through FragmentActivity.
 */
public class ShareActivityFB extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ShareFragmentFB fragment = new ShareFragmentFB();
			fragment.setArguments(getIntent().getBundleExtra("parameters"));
			getSupportFragmentManager().beginTransaction().add(fragment, "share").commit();
		}
	}
}
