/*
 * Sets up process-wide state for the app. attachBaseContext stores the Application in the static
 * fields and builds the one AppSettings before any activity or service is created, so other
 * classes can read App.components.appSettings at once. onCreate then registers the two
 * notification channels, one low and one high importance, on Android 8.0 and later.
 */
package com.sylador.simpleserver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import appsettings.AppSettings;

public class App extends Application {
  public static App context = null;
  /** Holds the one AppSettings of the app. */
  public static App components = null;

  public AppSettings appSettings;

  /** The settings are ready before any component of the app is made. */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    context = this;
    appSettings = new AppSettings(this);
    components = this;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // NotificationChannel exists only from API 26, so older versions skip this step entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(new NotificationChannel("http_service",
              getString(R.string.http_service_channel), NotificationManager.IMPORTANCE_LOW));
      notificationManager.createNotificationChannel(new NotificationChannel("new_connections",
              getString(R.string.new_connections_channel), NotificationManager.IMPORTANCE_HIGH));
    }
  }
}
