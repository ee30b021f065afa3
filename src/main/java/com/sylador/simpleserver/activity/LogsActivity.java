/*
 * Lists live server events only while the screen is in the foreground. onResume plugs the adapter
 * into the running ServerService as its connectionListener, and onPause unplugs it, so events
 * reach the list only between those two calls.
 */
package com.sylador.simpleserver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.sylador.simpleserver.service.ServerService;

import app.net.NetworkInterfaceAdapter;

/**
 * Shows each request and each refused connection of the running server while it is shown.
 */
public class LogsActivity extends Activity {
  public NetworkInterfaceAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new NetworkInterfaceAdapter(this);
    ListView list = new ListView(this);
    list.setAdapter(adapter);
    setContentView(list);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // With no service running, nothing is attached, and the list gets no events until a later
    // resume finds an instance.
    if (ServerService.instance != null) ServerService.instance.connectionListener = adapter;
  }

  @Override
  protected void onPause() {
    if (ServerService.instance != null) ServerService.instance.connectionListener = null;
    super.onPause();
  }
}
