/*
 * Shows a full-screen WebView as its only content and loads a fixed payment page whose query names
 * a recipient account and an amount of 2.
 */
package com.beldetra.guiyou;

import android.os.Bundle;
import android.webkit.WebView;

public class DonateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        String url = "http://m.alipay.com/personal/payment.htm?account=developer@guiyou.example&reason=%E6%8D%90%E5%8A%A9%E8%B4%B5%E9%82%AE%E5%BC%80%E5%8F%91&amount=2";
        webview.loadUrl(url);
    }
}
