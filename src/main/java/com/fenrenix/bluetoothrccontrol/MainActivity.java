/*
 * Starting screen. It turns on Bluetooth if needed, lists the paired devices in a popup menu,
 * stores the picked one in GlobalClass and opens Controller01. setupBlueTooth either asks the
 * system to enable Bluetooth, with onActivityResult continuing to getPairedDevices when the user
 * agrees, or goes straight to getPairedDevices. The popup's click listener writes the selection to
 * GlobalClass, so it lasts for the life of the process.
 */
package com.fenrenix.bluetoothrccontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    BluetoothAdapter mBluetoothAdapter;

    final int enable_bt_request_code = 11;
    /**
     * Parallel lists filled in getPairedDevices: index i holds the name and address of the menu
     * item whose id is i.
     */
    ArrayList all_bt_names = new ArrayList();
    ArrayList all_bt_addrs = new ArrayList();
    String selected_bt_name = "";
    String selected_bt_addr = "";
    TextView btdView;
    Button bt_button;
    GlobalClass globalVariable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bt_button = findViewById(R.id.setupBlueTooth);
        btdView = findViewById(R.id.btdView);
        globalVariable = (GlobalClass) getApplicationContext();
        String bt_name = globalVariable.getBTName();
        String bt_addr = globalVariable.getBTAddr();
        // Shows a device picked earlier in this process, for example when the activity is
        // recreated; an address that is blank after trimming shows nothing.
        if (bt_addr.trim().length() > 0) {
            btdView.setText("BT : " + bt_name + ", " + bt_addr);
        }
    }




    public void controller01(View view)
    {
        startActivity(new Intent(this, Controller01.class));

    }

    public void setupBlueTooth(View view)
    {
        // getPairedDevices uses mBluetoothAdapter, so it must be reached through this method or
        // onActivityResult, after this assignment.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (mBluetoothAdapter == null) {
                // Thrown only to reach the catch, which shows the message as a toast.
                throw new Exception("Bluetooth not-supported by device");
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer arrives in onActivityResult with request code 11.
                    startActivityForResult(enableBtIntent, enable_bt_request_code);
                } else {
                    getPairedDevices();
                }
            }
        } catch (Exception e){
            System.out.println(e.getMessage());
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void getPairedDevices() {
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        PopupMenu popup = new PopupMenu(this, this.bt_button);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids were given as list indexes, so tapping the third device (id 2) reads
                // index 2 of both lists.
                selected_bt_name = (String) all_bt_names.get(item.getItemId());
                selected_bt_addr = (String) all_bt_addrs.get(item.getItemId());
                btdView.setText("BT : " + selected_bt_name + "," +  selected_bt_addr);
                globalVariable.setBTName(selected_bt_name);
                globalVariable.setBTAddr(selected_bt_addr);
                return true;
            }
        });
        // The lists are cleared on each call, so ids from an older popup index into the new
        // contents.
        all_bt_names.clear();
        all_bt_addrs.clear();
        // With no bonded devices, an empty popup is still shown.
        if (bondedDevices.size() > 0) {
            int item_id = 0;
            for(BluetoothDevice device : bondedDevices) {
                String bt_name = device.getName();
                String bt_addr = device.getAddress();
                System.out.println("PD : " + bt_name + ", " + bt_addr);
                // item_id is also the order of the item.
                popup.getMenu().add(0, item_id, item_id, device.getName() + ", " + device.getAddress());
                item_id++;
                all_bt_names.add(bt_name);
                all_bt_addrs.add(bt_addr);
            }
        }
        popup.show();

    }

    //Gets fired when the Bluetooth enable request returns
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==enable_bt_request_code) {
            if (resultCode == RESULT_OK ) {
                Toast.makeText(getApplicationContext(),"Bluetooth turned on", Toast.LENGTH_SHORT).show();
                getPairedDevices();
            }
            // Other result codes for this request are ignored.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),"Bluetooth turned off", Toast.LENGTH_SHORT).show();
            }
        }
    }



}
