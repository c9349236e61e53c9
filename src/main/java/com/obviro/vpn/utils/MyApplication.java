package com.obviro.vpn.utils;

import android.app.Application;

import com.anchorfree.hydrasdk.HydraSdk;

public class MyApplication extends Application {

    /**
     * Hands the API host and carrier id to the VPN SDK, so that the next login goes to them.
     */
    public void setNewHostAndCarrier(String hostUrl, String carrierId) {
        HydraSdk.init(this, hostUrl, carrierId);
    }
}
