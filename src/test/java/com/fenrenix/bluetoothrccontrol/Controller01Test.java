/*
 * Runs Controller01 under Robolectric against the shadow Bluetooth adapter, and checks its title,
 * the socket it opens, the bytes each button writes and how it reconnects after a failure. The
 * helpers have to be used in order. open sets the adapter state and the stored device before the
 * activity is built. await polls, because the connection is made off the main thread. written then
 * drains the socket's output sink, so each call returns only the bytes written since the previous
 * drain.
 */
package com.fenrenix.bluetoothrccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Controller01Test {
    /**
     * Must be the address passed to open, so that carSocket returns the same socket the activity
     * opened.
     */
    static final String ADDR = "00:11:22:33:44:01";

    static BluetoothSocket carSocket() throws Exception {
        // The shadow device hands out one shared socket for every service record.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * The adapter state and the GlobalClass name and address are set before setup() creates the
     * activity, because the title tested below reflects them.
     */
    static ActivityController<Controller01> open(boolean bluetoothOn, String name, String addr) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        GlobalClass global = (GlobalClass) RuntimeEnvironment.getApplication();
        global.setBTName(name);
        global.setBTAddr(addr);
        return Robolectric.buildActivity(Controller01.class).setup();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds in all. The final assert makes a timeout
     * fail the test rather than let it go on unconnected.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Controller01 connected() throws Exception {
        Controller01 controller = open(true, "CarA", ADDR).get();
        await(() -> controller.bt_connection_active);
        return controller;
    }

    /**
     * Sends only an ACTION_DOWN at (0, 0) with no matching up event, so the tests rely on the
     * buttons reacting to the down event itself.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Touches the views in the given order, then reads everything available from the sink. Reading
     * consumes it, so with no ids the call just discards pending bytes. For example, front, rear,
     * left01 and right01 give "ABCD".
     */
    static String written(Controller01 controller, int... ids) throws Exception {
        for (int id : ids) {
            touch(controller.findViewById(id));
        }
        InputStream sink = shadowOf(controller.mSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void connectsToChosenCar() throws Exception {
        ActivityController<Controller01> activity = open(true, "CarA", ADDR);
        Controller01 controller = activity.get();
        await(() -> controller.bt_connection_active);
        // Title format: app name, " - BT : ", then name, ", " and address.
        assertEquals(controller.getString(R.string.app_name) + " - BT : CarA, " + ADDR, controller.getTitle());
        assertSame(carSocket(), controller.mSocket);
        // Destroying the activity must leave its socket disconnected.
        activity.destroy();
        assertFalse(controller.mSocket.isConnected());
    }

    @Test
    public void withoutDeviceOrBluetoothNoConnectionIsTried() throws Exception {
        // Bluetooth off and an empty name and address both lead to this title.
        String unavailable = RuntimeEnvironment.getApplication().getString(R.string.app_name) + " - BT unavailable";
        assertEquals(unavailable, open(false, "CarA", ADDR).get().getTitle());

        Controller01 controller = open(true, "", "").get();
        assertEquals(unavailable, controller.getTitle());
        ArrayList<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Captures uncaught exceptions from any thread the touch starts; the finally block
        // restores the previous handler so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            touch(controller.findViewById(R.id.front));
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), thrown);
        // With the empty device, the failure message has an empty name and address on both sides
        // of ", ".
        assertEquals("Connection failed to , ", MainActivityTest.text(controller, R.id.debugMessage));
        assertNull(controller.mSocket);
    }

    @Test
    public void driveButtonsWriteAToDAndVibrate() throws Exception {
        Controller01 controller = connected();
        assertEquals("ABCD", written(controller, R.id.front, R.id.rear, R.id.left01, R.id.right01));
        // The shadow vibrator records the duration of the last vibration, which is 100 ms.
        assertEquals(100, shadowOf((Vibrator) controller.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void speedButtonsWriteEToH() throws Exception {
        assertEquals("EFGH", written(connected(), R.id.s_0, R.id.s_1, R.id.s_2, R.id.s_3));
    }

    @Test
    public void lightsButtonWritesI() throws Exception {
        Controller01 controller = connected();
        MainActivityTest.clickButton(controller, R.string.lights);
        assertEquals("I", written(controller));
    }

    @Test
    public void commandWhileNotConnectedIsDroppedAndRetriesThroughChannelOne() throws Exception {
        BluetoothSocket uuidSocket = carSocket();
        shadowOf(uuidSocket).blockConnect();
        Controller01 controller = open(true, "CarA", ADDR).get();
        // The first attempt waits in connect() on the service record socket.
        await(uuidSocket::isConnected);

        touch(controller.findViewById(R.id.front));
        assertEquals("Connection failed to CarA, " + ADDR, MainActivityTest.text(controller, R.id.debugMessage));
        // The touch's own attempt finds the first one running and ends; then the service record
        // socket closes, so the first attempt goes on through channel 1.
        Thread.sleep(200);
        // Closing the blocked socket releases the first attempt; the channel 1 socket it then uses
        // is a different object, hence assertNotSame.
        uuidSocket.close();
        await(() -> controller.bt_connection_active);
        assertNotSame(uuidSocket, controller.mSocket);
        assertEquals("B", written(controller, R.id.rear));
        assertEquals("Connection OK to CarA, " + ADDR, MainActivityTest.text(controller, R.id.debugMessage));

        // The link drops: the write fails, and the next touch reports it and reconnects on a new socket.
        BluetoothSocket dropped = controller.mSocket;
        // Closing the sink makes the next write on this socket fail.
        shadowOf(dropped).getOutputStreamSink().close();
        touch(controller.findViewById(R.id.left01));
        touch(controller.findViewById(R.id.left01));
        assertEquals("Connection failed to CarA, " + ADDR, MainActivityTest.text(controller, R.id.debugMessage));
        await(() -> controller.bt_connection_active);
        // The reconnect leaves the dropped socket disconnected.
        assertFalse(dropped.isConnected());
        // The touch that started the reconnect may have found it done already: drop what it sent.
        written(controller);
        // Because the sink was drained just before, only this touch's byte remains.
        assertEquals("D", written(controller, R.id.right01));
    }
}
