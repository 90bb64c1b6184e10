package com.elnomex.freshupdate;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/** The example Cordova app: its res/xml/config.xml registers the plug-in as plugin.xml does. */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }

  public CordovaWebView webView() { return appView; }
}
