package com.evtero.listas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information);

        ActionBar miActionBar = getSupportActionBar();
        if (miActionBar!= null) {
            miActionBar.setDisplayShowHomeEnabled(true);
        }

        WebView myWebView = (WebView) findViewById(R.id.info_webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        String url = getResources().getString(R.string.info_url);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("play.google.com".equals(uri.getHost())) {
                    try {
                        // try to open link using market:// prefix
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri playUri = Uri.parse(url);

                        // Los enlaces que contienen "dev" se abren tal cual
                        String destino;
                        if (!url.toLowerCase().contains("dev")) {
                            destino = "market://details?" + playUri.getQuery();
                        }
                        else {
                            destino = url;
                        }
                        if ("GooglePlay".equals("Amazon") && !url.toLowerCase().contains("dev")) {
                            destino = "amzn://apps/android?" + playUri.getQuery().replace("id=", "p=");
                        }

                        Log.v("URL", "opening " + destino);
                        intent.setData(Uri.parse(destino));

                        Activity host = (Activity) view.getContext();
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // address; the catch then loads the original link in the WebView.
                        host.startActivity(intent);
                        return true;
                    }
                    catch (ActivityNotFoundException e) {
                        // market (Google Play) app seems not installed, let's try to open a webbrowser
                        view.loadUrl(url);
                        return true;
                    }
                }
                if ("twitter.com".equals(uri.getHost())) {
                    try {
                        // try to open the user page in the native twitter app
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + "examplehandle"));
                        startActivity(intent);
                        return true;
                    }
                    catch (Exception e) {
                        // no twitter app, revert to browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + "examplehandle"));
                        startActivity(intent);
                        return true;
                    }
                }

                // otherwise allow the OS to handle
                return false;
            }
        });

        myWebView.loadUrl(url);
    }
}
