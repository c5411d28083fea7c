/*
 * Shows a portal page either in an embedded web view or, for service reports, in the external
 * browser. onCreate reads the "type" extra. The value "report" goes to getBrowserReport, which
 * opens the built address in a browser and finishes at once. Any other value goes to processView,
 * which inflates the layout, sizes the header, wires the two toolbar buttons and loads the
 * address. uri_maker picks the address from "type" and always adds the locale, plus the SDK or
 * signed report parameters depending on the branch.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ISGWebviewActivity extends ISGameActivity {
    private String TAG = ISGWebviewActivity.class.getSimpleName();
    private ISGWebview mWebView;
    private int mWebviewId, headerID, btnBackID, btnCancelID, webviewID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation from Orientation.get is requested before any content or browser launch
        // happens.
        this.setRequestedOrientation(Orientation.get());
        String type = getIntent().getStringExtra("type");
        if("report".equals(type)) {
            getBrowserReport();
        }
        else {
            processView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests the configured Constants.ORIENTATION whenever a configuration change reports
        // a different orientation.
        if (newConfig.orientation != Constants.ORIENTATION)
            this.setRequestedOrientation(Constants.ORIENTATION);
    }

    private String uri_maker() {
        String type = getIntent().getStringExtra("type");
        String page;

        // The "oauth" branch uses the "page" extra as a path, so page "privacy_index_sdk.html"
        // gives that file plus "?locale=...". Any other type except report, including no type at
        // all, falls to the SDK redirect, which carries the "page" extra as its type.
        if("oauth".equals(type)) {
            String oauth = getIntent().getStringExtra("page");
            page = "https://oauth.gameportal.example/" + oauth + "?" + buildLocalParam();
        }
        else if("report".equals(type)) {
            page = "https://www.gameportal.example/mobile-servicereport.html" + "?" + buildLocalParam() + "&" + buildReportParams();
        }
        else {
            page = "https://www.gameportal.example/api-SdkRedirect.html" + "?" + buildLocalParam() + "&" + buildSdkParams();
        }

        IsLog.i(TAG, "loading page: " + page);
        return page;
    }

    private String buildLocalParam() {
        return "locale="+new Zone(this).getLocale();
    }

    private void processView(){
        mWebviewId = Define.getLayout("isg_webview", "isg_webview_landscape");
        headerID = ResourceIDHelper.getResidById("isg_webview_header_landscape");
        btnBackID = ResourceIDHelper.getResidById("tool_bar_back");
        btnCancelID = ResourceIDHelper.getResidById("tool_bar_cancel");
        webviewID = ResourceIDHelper.getResidById("isg_webview");

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(mWebviewId, null);

        RelativeLayout header = (RelativeLayout) layout.findViewById(headerID);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Header height scales with screen width using integer division. A portrait screen 1080 px
        // wide gives 1080*125/960 = 140 px, and a landscape screen 1920 px wide gives 1920*54/960
        // = 108 px.
        if (Orientation.get() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            header.getLayoutParams().height = width * 125 / 960;
        else
            header.getLayoutParams().height = width * 54 / 960;

        ImageButton btn_back = (ImageButton) layout.findViewById(btnBackID);
        ImageButton btn_cancel = (ImageButton) layout.findViewById(btnCancelID);
        // Both buttons use the same listener class, which tells them apart by view ID; that is why
        // processView keeps the IDs in fields.
        btn_back.setOnClickListener(new mOnClickListener());
        btn_cancel.setOnClickListener(new mOnClickListener());

        mWebView = (ISGWebview) layout.findViewById(webviewID);
        mWebView.loadUrl(uri_maker());

        setContentView(layout);
    }

    private String buildSdkParams() {
        String page = getIntent().getStringExtra("page");
        return "client_id=" + Constants.CLIENT_ID + "&type=" + page + "&global=1";
    }

    private String buildReportParams() {
        String uid = getIntent().getStringExtra("uid");
        String client_id = Constants.CLIENT_ID;
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The hash covers client ID, uid and the seconds timestamp joined with no separator, so
        // "abc", "42" and "100" hash the string "abc42100". The same three values also go into the
        // query in clear.
        String hash = md5(client_id + uid + ts);
        return "client_id=" + client_id
                + "&uid=" + uid
                + "&ts=" + ts
                + "&hash=" + hash
                + "&sdk=true";
    }

    private static String md5(final String string) {
        final byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        final StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero so each byte becomes exactly two lowercase hex
            // digits, so 0x0A gives "0a", not "a". The 16-byte digest therefore always yields 32
            // characters.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }

            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    private void getBrowserReport() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri myUri = Uri.parse(uri_maker());
        intent.setData(myUri);
        // Finishing right after the launch keeps this activity, which never set a content view,
        // off the back stack. The zero transition removes the animation during the hand-off to the
        // browser.
        startActivity(intent);
        //no animation when call browser
        overridePendingTransition(0, 0);
        finish();
    }

    private class mOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Back steps through the web view's own history first, and closes the activity only
            // when no history is left.
            if(id == btnBackID) {
                if(mWebView.canGoBack())
                    mWebView.goBack();
                else
                    finish();
            }
            else if(id == btnCancelID) {
                finish();
            }
        }
    }
}
