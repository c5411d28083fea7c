/*
 * Shows the result screen after a guest binding and reports the result to the SDK listener when it
 * closes. Callers must use show(Boolean, String) to fill in the username and set the flag.
 * dismiss, reached from the back button, passes that flag to ISGame.mListener.bindingCallback and
 * then calls ISGame.finish().
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class DialogBindingSuccess extends Dialog {

	private static int dialog_binding_success_id;
	private static int tv_username_id;
	private static int back_btn_id;
	private static String mBindingType;
	/**
	 * Static, so it keeps the last value passed to show(Boolean, String) across instances,
	 * starting at false. Every close reports it, including a close from the back button.
	 */
	private static Boolean mIsBinding = false;

	public static DialogBindingSuccess create(Activity context, String binding_type) {
		if (ISGame.isFullscreen) {
			return new DialogBindingSuccess(context, binding_type,
					android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		} else {
			return new DialogBindingSuccess(context, binding_type);
		}
	}

	private static TextView mTvUsername;

	private DialogBindingSuccess(Activity context, String binding_type) {
		super(context);
		// Runs before initDialog, which looks up every resource ID through the same helper.
		ResourceIDHelper.Create(context);
		mBindingType = binding_type;
		initDialog();
	}

	private DialogBindingSuccess(Activity context, String binding_type, int theme) {
		super(context, theme);
		ResourceIDHelper.Create(context);
		mBindingType = binding_type;
		initDialog();
	}

	private void initDialog() {

		// Only the "guest" type selects a layout here; for any other type the static ID keeps
		// whatever value it already held.
		if (mBindingType.equals("guest")) {
			dialog_binding_success_id = Define.getLayout("dialog_binding_guest_success",
					"dialog_binding_guest_success_landscape");
		}
		tv_username_id = ResourceIDHelper.getResidById("tv_success_username");

		back_btn_id = ResourceIDHelper.getResidById("back_button");
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(dialog_binding_success_id, null);

		Button back = (Button) layout.findViewById(back_btn_id);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		getWindow().setGravity(Gravity.CENTER);

		mTvUsername = (TextView) layout.findViewById(tv_username_id);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public void show(Boolean isBinding, String username) {		

		mTvUsername.setText(username);
		mIsBinding = isBinding;		
		show();
	}

	@Override
	public void dismiss() {

		ISGame.mListener.bindingCallback(mIsBinding);
		ISGame.finish();
		super.dismiss();
	}

}
