/*
 * Shows a maintenance notice with an optional message and a button that opens the news page.
 * create chooses a fullscreen theme when ISGame.isFullscreen is set. Each constructor stores the
 * context in a static field and applies the configured locale, then builds the view in
 * processView. Unlike the login dialog, this one can be cancelled with the back key.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class DialogMaintain extends Dialog {

	private int layout_id;
	private int btn_game_notices_id;
	private int tv_context_id;
	private Button btn_game_notices;
	private TextView tv_context;
	private String TAG = "DialogMaintain";

	/**
	 * Static, so the listener starts activities from the context of the most recently created
	 * instance.
	 */
	private static Context mContext;

	private DialogMaintain(Context context, String msg) {
		super(context);
		IsLog.i(TAG, "DialogMaintain");
		mContext = context;
		Zone zone = new Zone(context);
		zone.setLocale(Constants.LOCALE);

		processView(msg);
	}

	
	private DialogMaintain(Context context, String msg , int theme) {
		super(context, theme);
		mContext = context;
		Zone zone = new Zone(context);
		// The locale is applied before processView inflates the layout.
		zone.setLocale(Constants.LOCALE);	
		processView(msg);
	}

	public static DialogMaintain create(Context context,String msg) {
		if (ISGame.isFullscreen) {
			return new DialogMaintain(context,  msg,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		} else {
			return new DialogMaintain(context,  msg);
		}
	}

	private void processView(String msg) {
		layout_id = Define.getLayout("dialog_maintain", "dialog_maintain_landscape");
		btn_game_notices_id = ResourceIDHelper.getResidById("btn_game_notices");
		tv_context_id = ResourceIDHelper.getResidById("tv_maintain_context");
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(layout_id, null);
		
		btn_game_notices = (Button) layout.findViewById(btn_game_notices_id);
		tv_context = (TextView) layout.findViewById(tv_context_id);
		
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(layout);

		getWindow().setGravity(Gravity.CENTER);

		setCancelable(true);
		
		// An empty message keeps the text defined in the layout; any other value, including null,
		// replaces it.
		if(!"".equals(msg)){
			tv_context.setText(msg);
		}
		
		btn_game_notices.setOnClickListener(new mOnClickListener());
	}
	
	
	private class mOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			Intent _intent = new Intent();
			// Only the notices button gets this listener, so this branch always sets the news page
			// as the target before the activity starts.
			if (id == btn_game_notices_id) {
				IsLog.i(TAG, "====開啟iSGame平台 公告頁====");
				_intent.putExtra("page", "news");
				_intent.setClassName(mContext, "com.ZallaVio.ISGameSDK.ISGWebviewActivity");
			}
			mContext.startActivity(_intent);
			
		}
	}

}
