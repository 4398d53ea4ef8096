/*
 * Drives BTActivity against the shadow Bluetooth adapter: it lists bonded devices, asks to switch
 * Bluetooth on when the adapter is off, and starts or cancels discovery from one button. Rows come
 * from ACTION_FOUND broadcasts, and a tap either bonds an unpaired device or hands a bonded one to
 * MainActivity's static btAddress and btName and finishes. The adapter and bonded set come from
 * MainActivityTest.module(), and broadcasts go through MainActivityTest.broadcast, so both test
 * classes share that device setup.
 */
package com.fenratro.cxemnet.ledswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTActivityTest {

    /**
     * Rows are read by position from this list, and row 0 is what MainActivityTest.pickModule
     * taps.
     */
    static ListView devices(BTActivity list) {
        return (ListView) list.findViewById(R.id.listView1);
    }

    /**
     * One button carries the whole state: its label is enable_bluetooth, find_devices or
     * is_searching, and a click acts on that state.
     */
    static Button findButton(BTActivity list) {
        return (Button) list.findViewById(R.id.findButton1);
    }

    /** A device in range that is not paired yet and accepts pairing. */
    static BluetoothDevice lamp() {
        // The address differs from module(), so this device is not in the bonded set.
        // setCreatedBond(true) lets the shadow's bonding succeed, so a tap moves it to
        // BOND_BONDED.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(device).setName("Lamp");
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    static void found(BluetoothDevice device) {
        // MainActivityTest.broadcast idles the main looper, so the activity's receiver has added
        // the row before the caller asserts.
        MainActivityTest.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void listsThePairedDevicesWithTheBondMark() {
        // The module is bonded and the adapter is on before the activity is built, so its first
        // list already holds one row.
        MainActivityTest.module();
        BTActivity list = Robolectric.buildActivity(BTActivity.class).setup().get();

        assertEquals(1, devices(list).getCount());
        // A bonded row reads as the name, a newline, then the bond_bond string.
        assertEquals("HC-05\n" + list.getString(R.string.bt_bond), devices(list).getItemAtPosition(0));
    }

    @Test
    public void withBluetoothOffTheButtonAsksToSwitchItOn() {
        // Without module() the shadow adapter is off, so the button offers to enable Bluetooth.
        BTActivity list = Robolectric.buildActivity(BTActivity.class).setup().get();
        assertEquals(list.getString(R.string.enable_bluetooth), findButton(list).getText().toString());

        // Accepted: the phone switches Bluetooth on and its paired devices appear.
        findButton(list).performClick();
        // The click asks the system for ACTION_REQUEST_ENABLE with a result; the test then plays
        // the system's answer.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Accepting is modelled by switching the adapter on and bonding the module before
        // RESULT_OK arrives.
        MainActivityTest.module();
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.find_devices), findButton(list).getText().toString());
        assertEquals(1, devices(list).getCount());
        assertFalse(list.isFinishing());

        // Declined: the list closes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is off again, so a fresh activity starts back in the enable state.
        BTActivity declined = Robolectric.buildActivity(BTActivity.class).setup().get();
        findButton(declined).performClick();
        request = shadowOf(declined).getNextStartedActivityForResult().intent;
        shadowOf(declined).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A canceled enable request finishes the list.
        assertTrue(declined.isFinishing());
    }

    @Test
    public void findStartsAndCancelsDiscoveryAndTellsWhenNothingIsFound() {
        MainActivityTest.module();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BTActivity list = Robolectric.buildActivity(BTActivity.class).setup().get();

        // With the adapter on, a click starts discovery and the label turns to is_searching.
        findButton(list).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(list.getString(R.string.is_searching), findButton(list).getText().toString());
        found(lamp());
        // A device whose name is not known yet: its row is drawn with the address.
        found(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("CC:DD:EE:FF:00:11"));
        // The two found devices fill rows in arrival order, with the lamp first.
        assertEquals(2, devices(list).getCount());
        assertEquals("Lamp", devices(list).getItemAtPosition(0));
        // The second device has no name, so its row view shows the address.
        assertEquals("CC:DD:EE:FF:00:11",
                ((TextView) devices(list).getAdapter().getView(1, null, devices(list))).getText().toString());
        // A click while discovering cancels discovery and restores the find label.
        findButton(list).performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals(list.getString(R.string.find_devices), findButton(list).getText().toString());

        // After a new search finishes, row 0 holds the devices_not_found text.
        findButton(list).performClick();
        MainActivityTest.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        String notFound = list.getString(R.string.devices_not_found);
        assertEquals(notFound, devices(list).getItemAtPosition(0));
        // Tapping that row only repeats the text as a toast; the list stays open.
        devices(list).performItemClick(null, 0, 0);
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void unpairedDeviceIsAskedToBondAndPairedOneGoesBackToMain() {
        MainActivityTest.module();
        BTActivity list = Robolectric.buildActivity(BTActivity.class).setup().get();
        // Discovery runs so that the found lamp is listed at row 0.
        findButton(list).performClick();
        BluetoothDevice lamp = lamp();
        found(lamp);

        // The first tap on the unbonded lamp bonds it, and the list stays open.
        devices(list).performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, lamp.getBondState());
        assertFalse(list.isFinishing());

        // Once paired, a tap hands the device to MainActivity and closes the list.
        devices(list).performItemClick(null, 0, 0);
        // The second tap, on a now bonded device, copies its address and name into MainActivity's
        // static fields.
        assertEquals("66:77:88:99:AA:BB", MainActivity.btAddress);
        assertEquals("Lamp", MainActivity.btName);
        assertTrue(list.isFinishing());
    }
}
