package com.sylador.simpleserver;

import keystore.AndroidKeyStoreStub;

/** Robolectric runs the app as this: App with the device keystore's stand-in registered first. */
public class TestApp extends App {
    static {
        AndroidKeyStoreStub.register();
    }
}
