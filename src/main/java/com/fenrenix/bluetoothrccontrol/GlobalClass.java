/*
 * Application-wide holder for the chosen Bluetooth device's name and address; MainActivity sets
 * both and Controller01 reads them. Both start empty.
 */
package com.fenrenix.bluetoothrccontrol;

import android.app.Application;

public class GlobalClass extends Application {
    private String bt_name = "";
    private String bt_addr = "";

    public String getBTName() {
        return bt_name;
    }

    public void setBTName(String str) {
        bt_name = str;
    }

    public String getBTAddr() {
        return bt_addr;
    }

    public void setBTAddr(String str) {
        bt_addr = str;
    }

}
