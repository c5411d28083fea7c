/*
 * Presents the login choices (Facebook, Google and quick guest login) behind a privacy-agreement
 * checkbox, and manages a shared progress dialog. init applies the configured locale, records the
 * host activity in a static field and creates the progress dialog before initDialog builds the
 * view. Login buttons go through LoginClickListener, which starts a flow only once the checkbox is
 * ticked; each flow starts a BindingMethod activity by class name and dismisses this dialog.
 * show(String) either displays the choices or, given a saved key, goes straight to a relogin. The
 * static progress-dialog methods rely on at least one instance having been built.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class DialogLogin extends Dialog {

	private static int layout_id;

	private static int btn_fb_login_id;
	private static int btn_google_login_id;
	private static int btn_privacy_id;
	private static int btn_fast_login_id;
	private static int box_privacy_id;
	private static int box_checked_id;
	private static int box_unchecked_id;
	private ImageButton btn_fb_login;
	private ImageButton btn_google_login;
	private ImageButton btn_fast_login;
	private ImageButton btn_box_privacy;

	private Intent mIntentLauncher;
	private String TAG = "DialogLogin";
	private static Activity mContext;
	private static ProgressDialog mProcessDialog;
	/**
	 * Starts unticked on every instance, so the login buttons only show the privacy notice until
	 * do_boxClicked flips this flag.
	 */
	private boolean isBoxChecked=false;

	private DialogLogin(Activity context) {
		super(context);
		init(context);
	}

	private DialogLogin(Activity context, int theme) {
		super(context, theme);
		init(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public static DialogLogin create(Activity context) {
		if (ISGame.isFullscreen) {
			return new DialogLogin(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		} else {
			return new DialogLogin(context);
		}
	}

	private void init(Activity context) {
		Zone zone = new Zone(context);
		// The locale is set before initDialog inflates the layout and reads the privacy string.
		zone.setLocale(Constants.LOCALE);
		mContext = context;
		mProcessDialog = new ProgressDialog(mContext);
		initDialog();
	}

	private void initDialog() {

		layout_id = Define.getLayout("dialog_login", "dialog_login_landscape");
		btn_fb_login_id = ResourceIDHelper.getResidById("btn_login_fb");
		btn_google_login_id = ResourceIDHelper.getResidById("btn_login_google");
		btn_privacy_id = ResourceIDHelper.getResidById("btn_privacy");
		btn_fast_login_id = ResourceIDHelper.getResidById("btn_login_fast");
		box_privacy_id = ResourceIDHelper.getResidById("box_privacy");
		box_checked_id = ResourceIDHelper.getResidByDrawable("agree");
		box_unchecked_id = ResourceIDHelper.getResidByDrawable("box");

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(layout_id, null);

		btn_fb_login = (ImageButton) layout.findViewById(btn_fb_login_id);
		btn_google_login =(ImageButton)layout.findViewById(btn_google_login_id);
		btn_fast_login = (ImageButton) layout.findViewById(btn_fast_login_id);
		btn_box_privacy = (ImageButton)layout.findViewById(box_privacy_id);
		TextView btn_privacy = (TextView) layout.findViewById(btn_privacy_id);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layout);

		getWindow().setGravity(Gravity.CENTER);

		// With cancelable turned off, the back key does not close the login screen. It closes only
		// through the dismiss calls in the login flows, in show(String), or in dismissLoginDialog.
		setCancelable(false);
			
		btn_fb_login.setOnClickListener(new LoginClickListener());

		btn_fast_login.setOnClickListener(new LoginClickListener());
		
		btn_google_login.setOnClickListener(new LoginClickListener());

		btn_privacy.setOnClickListener(new mOnClickListener());
		// The text is looked up by name in the app's own package at runtime, and its length
		// decides which spans are applied below.
		Resources r = getContext().getResources();
		String privacy = r.getText(
				r.getIdentifier("is_user_privacy", "string", getContext().getApplicationInfo().packageName))
				.toString();

		SpannableString sp = new SpannableString(privacy);

		// highlight the agreement links inside the privacy text
		if (sp.length() <= 12) {
			// Text of at most 12 chars gets two spans, covering chars 3 to 6 and 8 to 11, because
			// setSpan end indexes are exclusive.
			sp.setSpan(new UnderlineSpan(), 3, 7, 0);
			sp.setSpan(new ForegroundColorSpan(Color.BLUE), 3, 7, 0);

			sp.setSpan(new UnderlineSpan(), 8, 12, 0);
			sp.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 12, 0);
		} else {
			// Longer text gets one span over chars 30 to 45, since the end index 46 is exclusive.
			sp.setSpan(new UnderlineSpan(), 30, 46, 0);
			sp.setSpan(new ForegroundColorSpan(Color.BLUE), 30, 46, 0);
		}
		btn_privacy.setText(sp);
		btn_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		btn_box_privacy.setOnClickListener(new mOnClickListener());

	}
	
	private void do_boxClicked(){
				
		// Flips the flag and swaps the background drawable to match: "agree" when ticked, "box"
		// when not.
		if(isBoxChecked){
			isBoxChecked = false;
			btn_box_privacy.setBackgroundResource(box_unchecked_id);			
		}else{
			isBoxChecked = true;
			btn_box_privacy.setBackgroundResource(box_checked_id);
		}
	}
	
	private void startFBLoginFlow() {
		mIntentLauncher = new Intent();
		IsLog.i(TAG, "====FB登入流程開始====");
		mIntentLauncher.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodFb");
		mContext.startActivity(mIntentLauncher);
		dismiss();
	}

	private void startGpLoginFlow() {
		mIntentLauncher = new Intent();
		IsLog.i(TAG, "====Google+登入流程開始====");
		mIntentLauncher.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodGoogle");
		mContext.startActivity(mIntentLauncher);
		dismiss();
	}

	/**
	 * Asks for confirmation first. The positive button starts BindingMethodISGame in "fast_login"
	 * mode and closes both the alert and this dialog. The negative button closes only the alert
	 * and leaves the login choices on screen.
	 */
	private void showGuestAlert() {

		new AlertDialog.Builder(getContext()).setTitle(ResourceIDHelper.getString("fl_title"))
				.setMessage(ResourceIDHelper.getString("fl_msg"))
				.setPositiveButton(ResourceIDHelper.getString("fl_postitivebtn"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIntentLauncher = new Intent();
						IsLog.i(TAG, "====快速登入流程開始====");
						mIntentLauncher.putExtra("launchMode", "fast_login");
						mIntentLauncher.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodISGame");
						mContext.startActivity(mIntentLauncher);
						dialog.cancel();
						dismiss();
					}
				})
				.setNegativeButton(ResourceIDHelper.getString("fl_nagitivebtn"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();

	}

	private void showPrivacyDialog() {
		String msg = ResourceIDHelper.getString("privacy_msg");
		String ok = ResourceIDHelper.getString("isg_dialog_confirm");
		new AlertDialog.Builder(getContext()).setMessage(msg).setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * False until the first DialogLogin is constructed, because init is where the progress dialog
	 * is created.
	 */
	public static boolean isProgressDialogInitialed() {

		return mProcessDialog != null;
	}

	public static void showProgressDialop() {

		// Replaces the static dialog with a new indeterminate one from ProgressDialog.show only
		// when none is visible, so repeated calls don't stack dialogs. An instance must have been
		// built first, since the field starts null.
		if (!mProcessDialog.isShowing()) {
			mProcessDialog = ProgressDialog.show(mContext, "登入中", "waiting for server response...", true);
		}
	}

	public static void dismissProgressDialop() {

		// Does nothing if no instance was ever built or if the dialog is already hidden.
		if (mProcessDialog != null) {
			if (mProcessDialog.isShowing()) {
				mProcessDialog.dismiss();
				Log.i("DialogLogin", "Dialog dismissed!!");
			}
		}
	}

	public void show(String mKey) {
		// A null or empty key shows the login choices. Any other key skips them, starts
		// BindingMethodISGame in "relogin" mode with that key, and dismisses this dialog without
		// showing it.
		if (mKey == null || "".equals(mKey)) {
			show();
		} else {
			mIntentLauncher = new Intent();
			mIntentLauncher.putExtra("launchMode", "relogin");
			mIntentLauncher.putExtra("key", mKey);
			mIntentLauncher.setClassName(mContext, "com.ZallaVio.ISGameSDK.BindingMethodISGame");
			mContext.startActivity(mIntentLauncher);
			dismiss();
		}
	}

	public void dismissLoginDialog() {
		if (isShowing()) {
			dismiss();
		}
	}

	private class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();			
			mIntentLauncher = new Intent();
			
			// Until the checkbox is ticked, every login button only shows the privacy notice; with
			// the box ticked, an unrecognised id does nothing.
			if(isBoxChecked){
				if (id == btn_fb_login_id) {
					startFBLoginFlow();
				} else if (id == btn_google_login_id) {
					startGpLoginFlow();
				} else if (id == btn_fast_login_id) {
					showGuestAlert();
				} 	
			}else{
				showPrivacyDialog();
			}
						
		}
	}

	private class mOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();			
			mIntentLauncher = new Intent();
			// The privacy text opens ISGWebviewActivity on the SDK privacy page with type "oauth",
			// while the checkbox only toggles and never starts an activity.
			if (id == btn_privacy_id) {
				IsLog.i(TAG, "====開啟iSGame平台 用戶協議====");
				mIntentLauncher.putExtra("type", "oauth");
				mIntentLauncher.putExtra("page", "privacy_index_sdk.html");
				mIntentLauncher.setClassName(mContext, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
				mContext.startActivity(mIntentLauncher);	
			} else if (id ==box_privacy_id){
				do_boxClicked();
			}
		}
	}

}
