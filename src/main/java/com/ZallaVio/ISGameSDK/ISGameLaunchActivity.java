/*
 * Registers itself as ISGame's current activity and locks to the game's orientation. Then, by the
 * intent's "type" extra, it starts BindingMethodBackground with the login key or opens the
 * guest-binding dialog for the given uid.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Intent;
import android.os.Bundle;

/**
 * SDK 登入與綁定流程的入口, SDK 的對話框都顯示在這個 Activity 上
 */
public class ISGameLaunchActivity extends ISGameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISGame.mCurActivity = this;
		ResourceIDHelper.Create(this);
		setRequestedOrientation(Orientation.get());

		String type = getIntent().getStringExtra("type");
		// Any other type, or none, starts nothing and leaves this activity open.
		if ("login".equals(type)) {
			Intent _Intent = new Intent();
			_Intent.putExtra("key", getIntent().getStringExtra("key"));
			_Intent.setClassName(this, "com.ZallaVio.ISGameSDK.BindingMethodBackground");
			startActivity(_Intent);
		} else if ("binding".equals(type)) {
			DialogBindingGuest.create(this, getIntent().getStringExtra("uid")).init();
		}
	}
}
