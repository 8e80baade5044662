/*
 * Exercises MainActivity's device setup against the shadow Bluetooth adapter. It covers showing
 * the stored device, listing bonded devices in a popup anchored to the setup button, the toast
 * when no adapter exists, and the enable request and its two results. It also checks that choosing
 * an item stores the name and address in GlobalClass, and that the controller button starts
 * Controller01. text and clickButton are static so Controller01Test can reuse them.
 */
package com.fenrenix.bluetoothrccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a set holding one shadow device with the given name and address, for
     * setBondedDevices.
     */
    static Set<BluetoothDevice> paired(String name, String addr) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(addr);
        shadowOf(device).setName(name);
        return Collections.singleton(device);
    }

    static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows the given text, as the layout binds it with android:onClick. */
    static void clickButton(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is on displayed text, and only the first match is clicked, so the label must be
        // unique on screen; with no match get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void opensWithStoredDevice() {
        GlobalClass global = (GlobalClass) RuntimeEnvironment.getApplication();
        global.setBTName("CarA");
        global.setBTAddr("00:11:22:33:44:01");
        MainActivity activity = open();
        // The application context must be the GlobalClass instance the values were stored in.
        assertSame(global, activity.getApplicationContext());
        // The stored device reads "name, address" with a space after the comma.
        assertEquals("BT : CarA, 00:11:22:33:44:01", text(activity, R.id.btdView));
    }

    @Test
    public void setupListsPairedDevicesAnchoredToButton() {
        adapter().setEnabled(true);
        adapter().setBondedDevices(paired("CarA", "00:11:22:33:44:01"));
        MainActivity activity = open();
        activity.findViewById(R.id.setupBlueTooth).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The anchor is read by reflection from PopupMenu's private mAnchor field.
        assertSame(activity.findViewById(R.id.setupBlueTooth), ReflectionHelpers.getField(popup, "mAnchor"));
        assertEquals(1, popup.getMenu().size());
        assertEquals("CarA, 00:11:22:33:44:01", popup.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void setupWithoutAdapter() {
        MainActivity activity = open();
        // Support is switched off only after open, so only the click runs without an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.setupBlueTooth).performClick();
        assertEquals("Bluetooth not-supported by device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupWithBluetoothOffAsksToEnableIt() {
        adapter().setEnabled(false);
        MainActivity activity = open();
        activity.findViewById(R.id.setupBlueTooth).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request is expected to use request code 11.
        assertEquals(11, request.requestCode);

        // A cancelled result gives a toast and must not show the device popup.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth turned off", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        // The adapter is enabled before the OK result. With no bonded devices set in this test,
        // the popup that follows has no items.
        adapter().setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth turned on", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void choosingDeviceShowsAndStoresIt() {
        adapter().setEnabled(true);
        adapter().setBondedDevices(paired("CarA", "00:11:22:33:44:01"));
        MainActivity activity = open();
        activity.findViewById(R.id.setupBlueTooth).performClick();
        // A second listing with another paired set: its item must not read the first list.
        adapter().setBondedDevices(paired("CarB", "00:11:22:33:44:02"));
        activity.findViewById(R.id.setupBlueTooth).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Selects the item by its id, which runs the popup's item listener.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        // After a choice the text has no space after the comma, unlike the stored-device text
        // checked above.
        assertEquals("BT : CarB,00:11:22:33:44:02", text(activity, R.id.btdView));
        GlobalClass global = (GlobalClass) activity.getApplicationContext();
        assertEquals("CarB", global.getBTName());
        assertEquals("00:11:22:33:44:02", global.getBTAddr());
    }

    @Test
    public void controllerButtonOpensController01() {
        MainActivity activity = open();
        clickButton(activity, R.string.controller);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Controller01.class.getName(), started.getComponent().getClassName());
        // Builds Controller01 from the started intent to confirm that the intent can create it and
        // show its layout.
        Controller01 controller = Robolectric.buildActivity(Controller01.class, started).setup().get();
        assertNotNull(controller.findViewById(R.id.debugMessage));
    }
}
