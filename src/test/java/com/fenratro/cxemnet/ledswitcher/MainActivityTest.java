/*
 * Runs MainActivity against a shadow module at one fixed address and checks several paths. These
 * cover start-up from saved settings, picking the module in BTActivity, connecting, each button's
 * command, replies logged per CRLF line, and the disconnect and timed reconnect paths. The chosen
 * device lives in MainActivity's static btAddress and btName, which outlive an activity, so every
 * test clears them first. The socket helpers treat the module as having one socket, read and fed
 * through its shadow, until ShadowBluetoothDevice.reset(). The reader thread and reconnect timer
 * post to the main looper, so tests sleep and idle it until the expected state appears.
 */
package com.fenratro.cxemnet.ledswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void forgetDevice() {
        // Without this, a device picked in one test would still be set when the next test builds
        // MainActivity.
        MainActivity.btAddress = MainActivity.btName = "";
    }

    /** The remote module: a paired device, on an adapter that is switched on. */
    static BluetoothDevice module() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this device, so BTActivity shows it at row 0.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
        return device;
    }

    /** The socket that the module hands out. */
    static BluetoothSocket socket() throws Exception {
        // The UUID is random because the tests rely on getting back the same shadow socket
        // MainActivity opened, whatever the UUID.
        return module().createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static SharedPreferences.Editor settings() {
        // These are the default preferences MainActivity reads, and callers commit before building
        // or restarting it.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** A tap opens the device list, the user picks the module there and comes back to main. */
    static void pickModule(ActivityController<MainActivity> controller) {
        module();
        MainActivity main = controller.get();
        // With btAddress empty, this button opens the device list instead of sending.
        button(main, R.id.enableButton1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BTActivity.class.getName(), intent.getComponent().getClassName());
        // The list is built from the intent MainActivity started; its row 0 is the bonded module.
        BTActivity list = Robolectric.buildActivity(BTActivity.class, intent).setup().get();
        BTActivityTest.devices(list).performItemClick(null, 0, 0);
        assertEquals(true, list.isFinishing());
        // The activity is taken through stop and restart, the path it follows when it returns from
        // another screen, where the tests expect it to pick up the chosen device and the settings.
        controller.pause().stop().restart().start().resume();
    }

    static String sent() throws Exception {
        // The sink holds the bytes MainActivity wrote. available() sizes the array, and reading
        // consumes them, so each call returns only what was written since the last call.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    static Button button(MainActivity main, int id) {
        return (Button) main.findViewById(id);
    }

    /** A link event of the module, or the given device. */
    static void broadcast(String action) {
        // Without an address the event is for the module from module().
        broadcast(action, "00:11:22:33:44:55");
    }

    static void broadcast(String action, String address) {
        // The device is put in EXTRA_DEVICE, where the ACL broadcasts carry it.
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the reader thread and the timer post, until done holds. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        // This tries at most 100 rounds of 50 ms, about five seconds; sleeping lets background
        // threads run and post before each idle.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Running out of rounds without done leaves this assertion to fail.
        assertTrue(done.getAsBoolean());
    }

    /** The main screen with the module chosen in the device list and connected. */
    static ActivityController<MainActivity> connected() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pickModule(controller);
        // The module's link-up is what the tests expect to turn the status to connected_to and the
        // name.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        return controller;
    }

    @Test
    public void startShowsTheButtonsLabelledFromSettings() {
        // Only button 4 is enabled, so otherButton1 stays GONE and otherButton2 shows the stored
        // label.
        settings().putBoolean("enable_button4", true).putString("text_button4", "Мотор").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(main.getString(R.string.enable_led), button(main, R.id.enableButton1).getText().toString());
        assertEquals(main.getString(R.string.disable_led), button(main, R.id.disableButton1).getText().toString());
        assertEquals(View.GONE, button(main, R.id.otherButton1).getVisibility());
        assertEquals(View.VISIBLE, button(main, R.id.otherButton2).getVisibility());
        assertEquals("Мотор", button(main, R.id.otherButton2).getText().toString());
    }

    @Test
    public void startWithoutBluetoothShowsNotBtAndCloses() {
        // The flag is static on the shadow. Only create() runs, because the activity shows not_bt
        // and finishes during it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(controller.get().getString(R.string.not_bt), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void reconnectCountsEachAttemptOnceThenForgetsTheDevice() throws Exception {
        // The reconnect values are stored as strings: two attempts with a zero interval.
        settings().putBoolean("reconnect_enable", true).putString("reconnect_attempts", "2")
                .putString("reconnect_seconds", "0").commit();
        MainActivity main = connected().get();
        TextView status = (TextView) main.findViewById(R.id.textView);
        List<String> shown = new ArrayList<>();
        // The watcher records every text set, so repeated texts are counted too.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The test waits for the device to be forgotten, which ends the attempts.
        idleUntil(() -> MainActivity.btAddress.isEmpty());
        // A zero interval ticks every second. Past that no timer is left to tick.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        String notConnected = main.getString(R.string.not_connected);
        // After the link drops the status shows not_connected, then the attempt-1 text twice, then
        // attempt 2, and ends at not_connected once the two attempts are used up.
        assertEquals(Arrays.asList(notConnected, "Переподключение. Попытка 1 из 2", "Переподключение. Попытка 1 из 2",
                "Переподключение. Попытка 2 из 2", notConnected), shown);
        assertEquals("", MainActivity.btAddress);
    }

    @Test
    public void lastAttemptThatConnectsStopsTheReconnectTimer() throws Exception {
        // A one-second interval leaves time for the module to come back before the last attempt.
        settings().putBoolean("reconnect_enable", true).putString("reconnect_attempts", "2")
                .putString("reconnect_seconds", "1").commit();
        MainActivity main = connected().get();
        TextView status = (TextView) main.findViewById(R.id.textView);

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The first toast marks that a reconnect attempt has already run.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The module is back: the next attempt, the last one, gets a new socket that connects.
        ShadowBluetoothDevice.reset();
        // The wait ends on the attempt-2 status or on the device being dropped; the assertions
        // below tell which happened.
        idleUntil(() -> MainActivity.btAddress.isEmpty() || status.getText().toString().endsWith("Попытка 2 из 2"));
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Sleeping past one interval shows that no later tick overwrites the connected status.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.connected_to) + " HC-05", status.getText().toString());
        // The address is still set, so the timer stopped without forgetting the device.
        assertEquals("00:11:22:33:44:55", MainActivity.btAddress);
    }

    @Test
    public void connectOpensTheSocketAndShowsTheDevice() throws Exception {
        MainActivity main = connected().get();

        // The socket MainActivity opened is the same one socket() returns, and it is connected.
        assertTrue(socket().isConnected());
        assertEquals(main.getString(R.string.connected_to) + " HC-05",
                ((TextView) main.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void failedFirstConnectShowsCantConnectedAndForgetsTheDevice() throws Exception {
        // Closing the module's socket first makes MainActivity's connection attempt fail.
        socket().close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        pickModule(controller);

        assertEquals(main.getString(R.string.cant_connected) + " HC-05", ShadowToast.getTextOfLatestToast());
        // A tap now opens the device list again, which shows btAddress was cleared after the
        // failure.
        button(main, R.id.enableButton1).performClick();
        assertEquals(BTActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachButtonSendsItsOwnCommand() throws Exception {
        // Buttons 3 and 4 are enabled so otherButton1 and otherButton2 are visible and clickable.
        settings().putBoolean("enable_button3", true).putBoolean("enable_button4", true).commit();
        MainActivity main = connected().get();

        int[] buttons = {R.id.enableButton1, R.id.disableButton1, R.id.otherButton1, R.id.otherButton2};
        // Each button is paired with the command it sends when no command setting is stored.
        String[] commands = {"1", "0", "11", "00"};
        for (int i = 0; i < buttons.length; i++) {
            button(main, buttons[i]).performClick();
            // sent() drains the sink, so each check sees only the bytes from this click.
            assertEquals(commands[i], sent());
        }
    }

    @Test
    public void repliesAreLoggedLineByLineAtCrLf() throws Exception {
        MainActivity main = connected().get();
        // Bytes written to the feeder arrive on the socket's input stream, which the reader thread
        // reads.
        OutputStream module = shadowOf(socket()).getInputStreamFeeder();
        module.write("ON".getBytes());
        // Waiting after each write keeps the next write from being merged into the same read.
        readerTookAll(main);
        shadowOf(Looper.getMainLooper()).idle();
        // No CRLF has come yet, so ON is held and nothing is logged.
        assertTrue(replies().isEmpty());
        // Each read below is handed on before the main thread takes any of them.
        module.write("\r\nOF".getBytes());
        readerTookAll(main);
        module.write("F\r\n".getBytes());
        readerTookAll(main);
        module.write("\r\nOK\r\n".getBytes());
        readerTookAll(main);
        shadowOf(Looper.getMainLooper()).idle();

        // Traced reads: ON then CRLF gives ON; OF and F join across two reads into OFF; two CRLFs
        // in a row give an empty reply; then OK.
        assertEquals(Arrays.asList("Ответ от Arduino: ON", "Ответ от Arduino: OFF", "Ответ от Arduino: ",
                "Ответ от Arduino: OK"), replies());
    }

    /** Waits until the reader thread has read all that the module sent, posted it and reads again. */
    static void readerTookAll(MainActivity main) throws Exception {
        // The helper reads the private field mConnectedThread by reflection, so renaming that
        // field breaks it.
        Field field = MainActivity.class.getDeclaredField("mConnectedThread");
        field.setAccessible(true);
        Thread reader = (Thread) field.get(main);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            // The reader counts as done when the input is empty and the thread is parked in a wait
            // state, read as blocked on its next read.
            if (socket().getInputStream().available() == 0 && (reader.getState() == Thread.State.WAITING
                    || reader.getState() == Thread.State.TIMED_WAITING)) return;
        }
        // After 100 checks of 20 ms the reader is taken as stuck.
        throw new AssertionError("the reader thread took no input");
    }

    static List<String> replies() {
        List<String> lines = new ArrayList<>();
        // MainActivity logs each reply under its tag; only the lines with the reply prefix are
        // kept, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.msg.startsWith("Ответ")) lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void requestedDisconnectTurnsReconnectOffAndForgetsTheDevice() throws Exception {
        // Reconnect is on, so the test shows that a requested disconnect still does not start
        // reconnecting.
        settings().putBoolean("reconnect_enable", true).commit();
        MainActivity main = connected().get();
        TextView status = (TextView) main.findViewById(R.id.textView);

        // A headset's link events leave the module's link alone.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, "AA:BB:CC:DD:EE:FF");
        // These events carry another address, so MainActivity leaves the module's link and status
        // alone.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:FF");
        assertEquals(main.getString(R.string.connected_to) + " HC-05", status.getText().toString());
        assertTrue(socket().isConnected());

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // A disconnect request for the module only changes the status text.
        assertEquals("запрос на отключение", status.getText().toString());
        // The disconnect that follows closes the socket and clears btAddress even though reconnect
        // is enabled.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(main.getString(R.string.not_connected), status.getText().toString());
        assertEquals(false, socket().isConnected());
        assertEquals("", MainActivity.btAddress);
    }

    @Test
    public void buttonWithNoDeviceOpensTheDeviceList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no device chosen, any of the main buttons opens BTActivity.
        button(main, R.id.disableButton1).performClick();

        assertEquals(BTActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsChangedInTheMenuApplyWhenMainStartsAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The menu item starts SettingsActivity, and the preference edits there are written to the
        // default preferences.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) screen.findPreference("text_button1")).setText("Свет");
        ((EditTextPreference) screen.findPreference("command_button1")).setText("L1");
        // The restart inside pickModule is where MainActivity reads the new label and command.
        pickModule(controller);

        assertEquals("Свет", button(main, R.id.enableButton1).getText().toString());
        button(main, R.id.enableButton1).performClick();
        // The button now sends the command set in settings rather than its default.
        assertEquals("L1", sent());
    }
}
