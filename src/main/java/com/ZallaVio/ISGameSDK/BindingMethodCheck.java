/*
 * Asks guestbinding_checkbinding.html whether the uid from the starting intent is bound, and
 * routes on the reply in done. A valid reply shows DialogBindingSuccess with the username. msgId
 * 1002 shows DialogBindingGuest for the same uid. Any other reply shows an alert whose button
 * finishes this activity and ISGame.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;

public class BindingMethodCheck extends ISGameActivity implements BindingMethod{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProcessDialog = new ProgressDialog(this);
        // uid is static, so it is shared across instances; done and the 1002 branch read it after
        // the request returns.
        uid = getIntent().getStringExtra("uid");

        new HttpReqTask(this, this).setUrl("guestbinding_checkbinding.html")
                .addPostData("uid", uid)
                .execute();
    }

    @Override
    public void done(JSONObject result) {
        JsonValid valid = new JsonValid(result);
        final String msgId = valid.getValue("msgId");

        // The alert is built first but shown only for msgId 8 or other failures. The valid and
        // 1002 branches finish this activity and hand off to other dialogs.
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(BindingMethodCheck.this);
        MyAlertDialog.setTitle("綁定狀態");
        MyAlertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                ISGame.finish();
            }
        });

        if( valid.isValid() ) {
            IsLog.d("已綁定");
            // Hosted on ISGame.getActivity() because finish closes this activity right after.
            DialogBindingSuccess.create(ISGame.getActivity(), "guest")
                    .show(false, valid.getValue("username"));
            finish();
        } else if ("1002".equals(msgId)) {
            IsLog.d("未綁定");
            finish();
            DialogBindingGuest.create(ISGame.getActivity(), uid).show();
        } else if ("8".equals(msgId)) {
            IsLog.d("uid錯誤");
            MyAlertDialog.setMessage("uid錯誤");
            MyAlertDialog.show();
        } else {
            IsLog.d("綁定失敗: " + valid.getValue("msg"));
            MyAlertDialog.setMessage("綁定失敗");
            MyAlertDialog.show();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showProgressDialog() {
        mProcessDialog = ProgressDialog.show(this, "iSGame", ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);

    }

    @Override
    public void dismissProgressDialog() {
        if ( mProcessDialog.isShowing() )
            mProcessDialog.dismiss();
    }

    static private ProgressDialog mProcessDialog;
    static private String uid;

}
