/*
 * Shows a bundled HTML page in a WebView: the privacy page when the intent's "type" extra is
 * "privacy", and the user agreement for any other value, including null. The language variant is
 * chosen from the current locale, and the back image closes the screen.
 */
package com.tortetec.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tortetec.DaZhong.R;

import java.util.Locale;

public class IntroductionActivity extends FragmentActivity implements View.OnClickListener {
    private WebView mWebView;
    private String type;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        type=getIntent().getStringExtra("type");
        mWebView = findViewById(R.id.wv_faq);
        ivBack= findViewById(R.id.iv_faq_back);
        webSetting();
        String url;
        String locale;
        // From API 24 the first entry of the user's locale list is used; before that, the default
        // Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0).toString();
        } else {
            locale = Locale.getDefault().toString();
        }
        Log.e("tag", "locale:" + locale);
        // Checks run in order: "Hant", "TW" or "HK" picks traditional, then "Hans" or "zh_CN"
        // picks simplified, else English. So "zh_HK_#Hans" gets the traditional page because HK
        // matches first, and "en_US" gets English.
        if ("privacy".equals(type)) {
            if (locale.contains("Hant") || locale.contains("TW") || locale.contains("HK")) {
                url = "file:///android_asset/privacy-hant.html";
            } else if (locale.contains("Hans") || locale.contains("zh_CN")) {
                url = "file:///android_asset/privacy-hans.html";
            } else {
                url = "file:///android_asset/privacy-en.html";
            }
        } else {
            if (locale.contains("Hant") || locale.contains("TW") || locale.contains("HK")) {
                url = "file:///android_asset/useragreement-hant.html";
            } else if (locale.contains("Hans") || locale.contains("zh_CN")) {
                url = "file:///android_asset/useragreement-hans.html";
            } else {
                url = "file:///android_asset/useragreement-en.html";
            }
        }
        mWebView.loadUrl(url);
        ivBack.setOnClickListener(this);
    }
    /**
     * Must run before loadUrl in onCreate. It sets single-column, screen-fit layout, pinch and
     * built-in zoom, JavaScript, and access from file URLs to other files and origins.
     */
    private void webSetting() {
        //得到当前WebView的设置对象
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 允许JS脚本
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);//支持缩放
        webSettings.setUseWideViewPort(true);//支持viewport
        webSettings.setBuiltInZoomControls(true);//内置放大缩小
        //当web中包含其他的元素，浏览器默认是不会加载的，我们手动设置加载
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

    }


    @Override
    public void onClick(View v) {
        finish();
    }
}
