/*
 * Lets the user pick a Bluetooth device from a list of bonded and newly discovered devices. The
 * labels in deviceList and the addresses in macList are kept at matching indexes. Bonded devices
 * are loaded on create. The button either asks for Bluetooth to be turned on, or starts or stops a
 * search. The receiver adds each found device to both lists. A tap on a bonded device hands its
 * address and name to MainActivity's static fields and closes the screen. A tap on an unbonded
 * device starts pairing.
 */
package com.fenratro.cxemnet.ledswitcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTActivity extends ActionBarActivity {
    private BluetoothAdapter btAdapter;
    /**
     * Display labels, indexed in step with macList. When a search finds nothing, the not-found
     * message is added here but not to macList, which is why the click handler checks macList
     * before indexing.
     */
    private ArrayList<String> deviceList = new ArrayList<String>();
    private ArrayList<String> macList = new ArrayList<String>();
    private Button buttonFind;
    private ListView listView1;
    private final int REQUEST_ENABLE_BT = 1;
    private final String TAG = "BT FIND FORM";

    private UUID myUUID = UUID.fromString("c7c9df00-2c80-11e5-a2cb-0800200c9a66");

    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            // A tap always stops any running search and restores the button label, even when
            // nothing can be picked.
            btAdapter.cancelDiscovery();
            buttonFind.setText(getResources().getString(R.string.find_devices));
            if (macList.isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.devices_not_found), Toast.LENGTH_SHORT).show();
            } else {
                // The row position is used directly as an index into macList, because each row was
                // added at the same index in both lists.
                String selectedAddress = macList.get(position);
                BluetoothDevice device = btAdapter.getRemoteDevice(selectedAddress) ;
                //если устройство уже сопряжено то есть PAIR то можно вернутся скрином о выбранном устройстве
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // The chosen device is passed back through static fields rather than a result
                    // intent, and then the screen closes.
                    MainActivity.btAddress = device.getAddress();
                    MainActivity.btName = device.getName();
                    finish();
                    //если устройство не сопряжено то запускаем процесс сопряжения!
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // createBond is looked up and invoked by reflection with no arguments. Any
                        // failure is only printed, and the list stays open.
                        Method m = device.getClass().getMethod("createBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device whose name is not known yet is listed by its address.
                deviceList.add(device.getName() != null ? device.getName() : device.getAddress());
                macList.add(device.getAddress());
                // A new adapter is built over the same list for each found device, so the view
                // shows the added row.
                listView1.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1,deviceList));
            } else if ((BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))) {
                // The label is reset when the search ends on its own, matching the reset done when
                // it is cancelled.
                buttonFind.setText(getResources().getString(R.string.find_devices));
                //если ничего не нашли то выведем об этом соотвествуюшую надпись
                if (macList.isEmpty()) {
                    deviceList.add(getResources().getString(R.string.devices_not_found));
                    listView1.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1,deviceList));
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt);
        Log.d(TAG, "onCreate");
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        listView1 = (ListView) findViewById(R.id.listView1);
        listView1.setOnItemClickListener(deviceClickListener);
        // This must run after listView1 is assigned, since it binds the adapter. It does not touch
        // buttonFind, which is still unassigned at this point.
        getPairedDevices();
        buttonFind = (Button) findViewById(R.id.findButton1);
        buttonFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //если адаптер выключен
                if (!btAdapter.isEnabled()) {
                    startActivityForResult(
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            REQUEST_ENABLE_BT);
                    //если адаптер включен
                } else {
                    //идет ли процесс поиска ?
                    if (btAdapter.isDiscovering()) {
                        btAdapter.cancelDiscovery();
                        buttonFind.setText(getResources().getString(R.string.find_devices));
                        //если не идет то запускаем процесс поиска устройств!
                    } else {
                        // Both lists are cleared together so the indexes stay paired. Bonded
                        // entries are dropped from the view until the screen is reopened.
                        deviceList.clear();
                        macList.clear();
                        //запускаем процесс поиска
                        btAdapter.startDiscovery();
                        buttonFind.setText(getResources().getString(R.string.is_searching));
                    }
                }
            }
        });
        // One receiver is registered under two filters. Both actions reach onReceive, and the
        // single unregister call in onDestroy removes both registrations.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(myReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(myReceiver, filter);
    }
    //получение списка сопряжённых устройств
    private void getPairedDevices() {
        listView1.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,deviceList));
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // A bonded entry's label is its name, then a newline, then the bonded marker text.
                deviceList.add(device.getName() + "\n"+getResources().getString(R.string.bt_bond));
                macList.add(device.getAddress());
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // After Bluetooth is turned on, bonded devices are appended to the existing lists. If
            // the request is refused, the screen closes.
            if (resultCode == RESULT_OK) {
                buttonFind.setText(getResources().getString(R.string.find_devices));
                getPairedDevices();
            } else {
                Log.d(TAG, "BT NOT ENABLE");
                finish();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // On each start, the button is labelled either as a search or as a prompt to enable
        // Bluetooth, depending on the adapter's current state.
        buttonFind.setText(getResources().getString((btAdapter.isEnabled()) ? R.string.find_devices : R.string.enable_bluetooth));
    }

    @SuppressWarnings("unchecked")
    protected void onDestroy() {
        super.onDestroy();
        // A running search is stopped so it does not outlive the screen whose receiver is about to
        // be removed.
        if (btAdapter != null) btAdapter.cancelDiscovery();
        unregisterReceiver(myReceiver);
    }
}
