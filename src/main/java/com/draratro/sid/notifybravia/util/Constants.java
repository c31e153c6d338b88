package com.draratro.sid.notifybravia.util;

import java.util.concurrent.TimeUnit;

public final class Constants {

    public static final String[] callAppPackageNames = new String[] {};

    /**
     * 10 seconds is 10000 ms; openConnection uses it for both connect and read timeouts.
     */
    public static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(10);
}
