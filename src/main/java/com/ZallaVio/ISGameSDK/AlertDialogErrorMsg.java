/*
 * Turns a failed server JSON reply into a modal alert on the activity that a BindingMethod
 * callback supplies. initDialog reads msgId and msg through JsonValid and picks one of three
 * dialogs. For msgId 1411 it formats a device name into an HTML confirm message, and the confirm
 * button posts that device's validKey to login_code.html through HttpReqTask. For 1311 it shows a
 * bind-failure title, and for any other value a login-failure title. None of the dialogs can be
 * cancelled, so the buttons are the only way to close them.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import org.json.JSONObject;

class AlertDialogErrorMsg extends Activity {

    private BindingMethod mCallback;
    private JSONObject mJson;
    /**
     * Holds the object most recently built by getInstance; each call replaces it.
     */
    private static AlertDialogErrorMsg instance;

    public static AlertDialogErrorMsg getInstance(BindingMethod callback, JSONObject json)
    {
        instance = new AlertDialogErrorMsg(callback, json);

        return instance;
    }

    /**
     * Also called directly by BindingMethodFb. Stores the callback whose activity hosts every
     * dialog and the reply that initDialog reads.
     */
    protected AlertDialogErrorMsg(BindingMethod callback, JSONObject json)
    {
        mCallback = callback;
        mJson = json;
    }

    /**
     * Shows exactly one dialog, chosen by msgId, and returns this. listenerCancel becomes the
     * positive button of the two error dialogs but the negative button of the 1411 confirm dialog.
     */
    public AlertDialogErrorMsg initDialog(DialogInterface.OnClickListener listenerCancel)
    {
        final JsonValid valid = new JsonValid(mJson);
        String msgId = valid.getValue("msgId");
        String msg = valid.getValue("msg");

        if ("1411".equals(msgId)) {
            final JsonValid device = new JsonValid(valid.getObject("device"));
            String value = device.getValue("name");

            String device_name = "unknown";
            try {
                // The name is split on commas after the "Android," prefix is removed. For example
                // "Android,Pixel,13,x" becomes "Pixel,13,x", which splits into at most three parts
                // and gives "Pixel<br />13". A name that cannot give two parts throws inside the
                // try and leaves "unknown".
                String[] device_info = value.replace("Android,", "").split(",", 3);
                device_name = device_info[0] + "<br />" + device_info[1];
            } catch (Exception e) {
            }

            // The resource string is a format pattern with one slot for the name, and
            // Html.fromHtml turns the <br /> into a line break.
            String html = String.format(ResourceIDHelper.getString("isg_has_signin_by_other_device"), device_name);
            Spanned _msg = Html.fromHtml(html);
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs only when the user confirms. validKey is read from the same device
                    // object at click time, and mCallback serves as the task's callback.
                    new HttpReqTask(mCallback.getActivity(), mCallback)
                            .setUrl("login_code.html")
                            .addPostData("valid_code", device.getValue("validKey"))
                            .execute();
                }
            };
            showConfirmMSG(_msg, yes, listenerCancel);
        }
        else if ("1311".equals(msgId))
        {
            IsLog.d("error: " + msg);
            showErrorBindMSG(msg, listenerCancel);
        }
        else if ("".equals(msgId) || "0".equals(msgId))
        {
            IsLog.d("error: " + msg);
            showErrorMSG(msg, listenerCancel);
        }
        else
        {
            showErrorMSG(msg, listenerCancel);
        }
        return this;
    }

    private void showErrorMSG(String msg, DialogInterface.OnClickListener listenerCancel)
    {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mCallback.getActivity());
        MyAlertDialog.setTitle(ResourceIDHelper.getString("isg_login_failed"));
        MyAlertDialog.setMessage(msg);
        MyAlertDialog.setPositiveButton(ResourceIDHelper.getString("isg_dialog_confirm"), listenerCancel).setCancelable(false);
        MyAlertDialog.show();
    }

    private void showErrorBindMSG(String msg, DialogInterface.OnClickListener listenerCancel)
    {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mCallback.getActivity());
        MyAlertDialog.setTitle(ResourceIDHelper.getString("bind_failure"));
        MyAlertDialog.setMessage(msg);
        MyAlertDialog.setPositiveButton(ResourceIDHelper.getString("isg_dialog_confirm"), listenerCancel).setCancelable(false);
        MyAlertDialog.show();
    }

    private void showConfirmMSG(Spanned msg, DialogInterface.OnClickListener listenerYes, DialogInterface.OnClickListener listenerNo)
    {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mCallback.getActivity());
        // The title is a fixed literal, while the other two dialogs read their titles from
        // resources.
        MyAlertDialog.setTitle("Tip");
        MyAlertDialog.setMessage(msg);
        MyAlertDialog.setPositiveButton(ResourceIDHelper.getString("isg_dialog_confirm"), listenerYes)
                .setNegativeButton(ResourceIDHelper.getString("isg_dialog_cancel"), listenerNo).setCancelable(false);
        MyAlertDialog.show();
    }
}
