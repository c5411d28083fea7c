/*
 * Offers a guest account a choice of binding to Facebook or Google, or backing out. create picks a
 * fullscreen theme when ISGame.isFullscreen is set, and both constructors store the host activity
 * and uid before initDialog builds the view. A Facebook or Google press launches BindingMethodFb
 * or BindingMethodGoogle with BindingType "guest" and the uid, while back finishes the host
 * activity; the dialog closes in each case. The view IDs and host activity live in static fields,
 * so each new instance overwrites them for every instance.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

class DialogBindingGuest extends Dialog {

	private static int dialog_binding_id;
	private static int fb_login_btn_id;
	private static int google_login_btn_id;
	private static int back_btn_id;
	private static Activity mContext;
	private String _uid;

	public static DialogBindingGuest create(Activity context, String uid) {
		if (ISGame.isFullscreen) {
			return new DialogBindingGuest(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen, uid);
		} else {
			return new DialogBindingGuest(context, uid);
		}
	}

	private DialogBindingGuest(Activity context, String uid) {
		super(context);
		mContext = context;
		_uid = uid;
		initDialog();
	}

	private DialogBindingGuest(Activity context, int theme, String uid) {
		super(context, theme);
		mContext = context;
		_uid = uid;
		initDialog();
	}

	private void initDialog() {

		dialog_binding_id = Define.getLayout("dialog_binding_guest", "dialog_binding_guest_landscape");
		fb_login_btn_id = ResourceIDHelper.getResidById("facebook_login_icon_button");
		google_login_btn_id = ResourceIDHelper.getResidById("google_login_icon_button");
		back_btn_id = ResourceIDHelper.getResidById("back_button");
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(dialog_binding_id, null);

		ImageButton fbicon = (ImageButton)layout.findViewById(fb_login_btn_id);
		ImageButton gicon = (ImageButton)layout.findViewById(google_login_btn_id);
		Button back = (Button)layout.findViewById(back_btn_id);

		// requestWindowFeature must come before setContentView, because Android rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layout);

		getWindow().setGravity(Gravity.CENTER);
		
		fbicon.setOnClickListener(new mOnClickListener());

		gicon.setOnClickListener(new mOnClickListener());

		back.setOnClickListener(new mOnClickListener());

	}
	
	
	
	/**
	 * Skips the picker entirely: it starts BindingMethodCheck with the stored uid and then
	 * dismisses, so it works whether or not the dialog was ever shown.
	 */
	public void init() {
			Intent _Intent = new Intent();
			_Intent.putExtra("uid", _uid);
			_Intent.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodCheck");
			mContext.startActivity(_Intent);

			dismiss();
	}

	private class mOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Back goes through the overridden cancel, which finishes the host activity as well as
			// closing the dialog.
			if (id == back_btn_id) {
				cancel();
			} else {
				Intent mIntent = new Intent();
				IsLog.d("guest account binding");
				mIntent.putExtra("BindingType", "guest");

				mIntent.putExtra("uid", _uid);
				if (id == fb_login_btn_id) {

					mIntent.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodFb");

				} else if (id == google_login_btn_id) {

					mIntent.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodGoogle");
				}
				mContext.startActivity(mIntent);
			}
			// Reached on every branch, so the dialog closes after back and after a binding
			// activity has been started.
			dismiss();
		}
	}

	@Override
	public void cancel(){
		// The host activity is finished first, and only then is the dialog itself cancelled.
		mContext.finish();
		super.cancel();
	}
	
}
