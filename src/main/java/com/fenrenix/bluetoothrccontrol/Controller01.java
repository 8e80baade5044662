/*
 * Lets the user drive a remote Bluetooth device by sending one-letter commands over an RFCOMM
 * socket, using the address saved in GlobalClass by the device picker. onCreate decides whether
 * Bluetooth and a saved address are present, then starts handleConnection and attaches a touch
 * listener to each button. Every touch goes through sendCommand, which first calls
 * checkConnection; that may start another attempt. handleConnection opens the socket on a worker
 * thread and sets mSocket and bt_connection_active, which the UI thread then reads.
 * connection_handling lets only one attempt run at a time.
 */
package com.fenrenix.bluetoothrccontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class Controller01 extends AppCompatActivity {
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays true unless onCreate finds no adapter, Bluetooth turned off, or an empty saved
     * address; checkConnection reconnects only while it is true.
     */
    boolean is_bt_available = true;
    /**
     * Set true only by the worker thread after a successful connect, and set false by sendCommand
     * when a write throws.
     */
    boolean bt_connection_active = false;
    BluetoothDevice bd = null;
    TextView debugMessage;
    UUID uuid;
    GlobalClass globalVariable;
    String originalTitle = "";
    BluetoothSocket mSocket;
    /**
     * Claimed with compareAndSet at the start of each connect thread and released at its end, so
     * overlapping calls to handleConnection start at most one connect.
     */
    AtomicBoolean connection_handling = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller01);
        debugMessage = findViewById(R.id.debugMessage);
        originalTitle = (String) getTitle();
        globalVariable = (GlobalClass) getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            System.out.println("Bluetooth unavilable");
            is_bt_available = false;
        }
        // An empty address means no device was picked on the main screen, so getRemoteDevice is
        // never called with it.
        if ( (is_bt_available) && (globalVariable.getBTAddr().length() == 0)) {
            is_bt_available = false;
        }
        if (is_bt_available) {
            System.out.println("Yahoo : " + globalVariable.getBTName() + "," + globalVariable.getBTAddr());
            // bd is assigned only here, so handleConnection runs only after this branch has set
            // it.
            bd =  mBluetoothAdapter.getRemoteDevice(globalVariable.getBTAddr());
            System.out.println("BD is " + bd);
            // Returns at once while the connect runs on another thread, so the first touches may
            // still see bt_connection_active as false.
            handleConnection();
            setTitle(originalTitle + " - BT : " + globalVariable.getBTName() + ", " + globalVariable.getBTAddr());
        } else {
            setTitle(originalTitle + " - BT unavailable");
        }

        ImageButton left01 = findViewById(R.id.left01);

        // Android calls onTouch for every motion event of a press (down, any moves, up), so one
        // press can write the letter several times. Returning false leaves the event to the
        // button's own handling. The buttons send left C, right D, front A, back B and s_0 to s_3
        // E to H.
        left01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("Left button touched");
                sendCommand("C");
                return false;
            }
        });

        ImageButton right01 = findViewById(R.id.right01);

        right01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("right button touched");
                sendCommand("D");
                return false;
            }
        });

        ImageButton front01 = findViewById(R.id.front);

        front01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("front button touched");
                sendCommand("A");
                return false;
            }
        });

        ImageButton back01 = findViewById(R.id.rear);

        back01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("back button touched");
                sendCommand("B");
                return false;
            }
        });

        Button s_0 = findViewById(R.id.s_0);

        s_0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("s_0 touched");
                sendCommand("E");
                return false;
            }
        });

        Button s_1 = findViewById(R.id.s_1);

        s_1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("s_1 touched");
                sendCommand("F");
                return false;
            }
        });

        Button s_2 = findViewById(R.id.s_2);

        s_2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("s_2 touched");
                sendCommand("G");
                return false;
            }
        });

        Button s_3 = findViewById(R.id.s_3);

        s_3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("s_3 touched");
                sendCommand("H");
                return false;
            }
        });
    }
    /**
     * Does not wait for the connection. It only reports the state and, when not connected to an
     * available device, starts another attempt.
     */
    void checkConnection() {
        if (!bt_connection_active) {
            debugMessage.setText("Connection failed to " + globalVariable.getBTName() + ", " + globalVariable.getBTAddr());
            if (is_bt_available) {
                handleConnection();
            }
        } else {
            debugMessage.setText("Connection OK to " + globalVariable.getBTName() + ", " + globalVariable.getBTAddr());
        }
    }
    /**
     * A command given while not connected is dropped, not queued. With a device available it starts
     * a reconnect, and only a later touch can be sent.
     */
    void sendCommand(String command) {
        checkConnection();
        if (bt_connection_active == true) {
            try {
                // Each command is a single ASCII letter, so it goes out as one byte.
                mSocket.getOutputStream().write(command.getBytes());
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                // The 100 ms vibration comes only after the write returned, as feedback that the
                // command left the phone.
                v.vibrate(100);
                Log.i("Button Preseed", command);
                System.out.println("Command sent is " + command);
            } catch (Exception e) {
                // The link is gone, so the next command reports the failure and reconnects.
                bt_connection_active = false;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mSocket is null if no connect thread ever ran; a close failure is ignored because
            // the activity is ending.
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
        }
    }
    public void lights(View view)
    {
        sendCommand("I");
    }
    void handleConnection() {

        // Service record UUID that the first connect method looks up on the remote device.
        UUID uuid = UUID.fromString("bea56645-6747-4410-8a17-002fc31ae241");

        new Thread(new Runnable() {
            public void run() {
                // If another attempt holds the flag, this thread ends without doing anything, so
                // repeated touches during a slow connect add no extra connects.
                if (connection_handling.compareAndSet(false, true)) {

                    try {
                        // The previous socket is closed before being replaced, so a reconnect does
                        // not leave the old link open.
                        if (mSocket != null) mSocket.close();
                        mSocket = bd.createRfcommSocketToServiceRecord(uuid);
                        System.out.println("BD 2 is " + bd);
                        // connect blocks until it succeeds or throws IOException, which is why
                        // this runs off the UI thread.
                        mSocket.connect();
                        if (mSocket.isConnected()) {
                            System.out.println("Socket is connected") ;
                            bt_connection_active = true;
                        } else {
                            System.out.println("Socket is not connected");
                        }
                    } catch (IOException e) {
                        // The fallback calls the hidden createRfcommSocket method through
                        // reflection with channel 1. It connects straight to RFCOMM channel 1
                        // without the service lookup.
                        System.out.println("Socket's create() method failed " + e.getMessage() + " Trying alternate way");
                        try {
                            if (mSocket != null) mSocket.close();
                            Method m = bd.getClass().getMethod("createRfcommSocket", int.class);
                            mSocket = (BluetoothSocket) m.invoke(bd, 1);
                            mSocket.connect();
                            if (mSocket.isConnected()) {
                                System.out.println("Socket is connected alternate way") ;
                                bt_connection_active = true;
                            } else {
                                System.out.println("Socket is not connected alternate way");
                            }
                        } catch (Exception ee) {
                            System.out.println("Socket's alternate way create() method failed " + ee.getMessage() + " Trying alternate way");
                        }
                    }
                    // Reached after either path, success or caught failure, so the next
                    // handleConnection call can start a new attempt.
                    connection_handling.set(false);
                }
            }
        }).start();
    }
}
