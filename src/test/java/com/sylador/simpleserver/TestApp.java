package com.sylador.simpleserver;

import documents.SharedStorageProvider;
import keystore.AndroidKeyStoreStub;

/**
 * Robolectric runs the app as this: App with the device keystore's stand-in registered first, and
 * the shared storage and documents provider that a device has.
 */
public class TestApp extends App {
    static {
        AndroidKeyStoreStub.register();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedStorageProvider.install();
    }
}
