/*
 * Sends text commands from up to four buttons to a remote Bluetooth device over an RFCOMM socket,
 * and logs the CRLF-terminated lines the device sends back. onStart loads settings and wires the
 * buttons, and onResume connects to the device in the static btAddress. A ConnectedThread then
 * reads the socket and posts each chunk to the Handler h, which rebuilds lines on the main thread.
 * mReceiver watches link events for that one device, updates the status text and, when the link
 * drops, either clears the address or starts a Timer that retries the connection a set number of
 * times.
 */
package com.fenratro.cxemnet.ledswitcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends ActionBarActivity {


    private TextView textView;
    /**
     * An empty btAddress means no device is chosen. Each button then opens BTActivity instead of
     * sending, and onResume and the reconnect ticks skip connecting. The field is static, so it
     * lives as long as the class does, across activity instances.
     */
    public static String btAddress = "";
    public static String btName = "";
    private String TAG = "MainActivity";

    private String command1 = "";
    private String command2 = "";
    private String command3 = "";
    private String command4 = "";

    private String textButton1 = "";
    private String textButton2 = "";
    private String textButton3 = "";
    private String textButton4 = "";

    /**
     * These decide whether the third and fourth buttons are shown at all.
     */
    private boolean enableOtherButton1 = false;
    private boolean enableOtherButton2 = false;

    /**
     * Reconnect settings: whether to retry, how many attempts, and the seconds between them. These
     * are reread on every start and on every successful connection.
     */
    private boolean reconnectEnable = false;
    private int reconnectAttemptsCount = 0;
    private int reconnectSeconds = 0;
    /**
     * Attempts made since the last disconnect, counted by the timer ticks.
     */
    private int reconnectAttempts = 0;
    /**
     * True from the first timer tick until the timer is cancelled. The ACL_CONNECTED branch uses
     * it to decide whether there is a timer to stop.
     */
    private boolean timerIsWork = false;
    /**
     * Becomes true at the first ACL connection to the chosen device and stays true for this
     * activity instance.
     */
    private boolean wasConnected = false;
    private Timer timer1;

    private SharedPreferences sharedPreferences;

    private final int RECIEVE_MESSAGE = 1;        // Статус для Handler
    /**
     * Holds received text that has no CRLF yet. It is touched only by the Handler on the main
     * thread.
     */
    private StringBuilder sb = new StringBuilder();

    private BluetoothAdapter btAdapter = null;
    private ConnectedThread mConnectedThread = null;

    /**
     * The well-known Serial Port Profile UUID, so the socket connects to the device's serial
     * service.
     */
    private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate() START");

        // Проверка на то, что устройство поддерживает Bluetooth
        Log.d(TAG, "Проверяем Блютус");
        btAdapter = BluetoothAdapter.getDefaultAdapter(); // получаем локальный Bluetooth адаптер
        if (btAdapter == null) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.not_bt), Toast.LENGTH_SHORT).show();
            finish();
        }
        Log.d(TAG, "Блютус найден");

        // Регистрируем широковещательный приемник с интент-фильтром
        IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterRequestDisconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filterDisconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // One receiver handles all three ACL actions and tells them apart by action. Link events
        // of every remote device arrive, and the receiver skips those of other devices.
        registerReceiver(mReceiver, filterConnected);
        registerReceiver(mReceiver, filterRequestDisconnect);
        registerReceiver(mReceiver, filterDisconnect);
        Log.d(TAG, "onCreate() END");
    }

    /**
     * Clears both statics in one step, which returns the buttons to opening device selection.
     */
    private void resetName() {
        btName = btAddress = "";
        Log.d(TAG, "RESET NAME");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() START");

        // Settings are reread on every start, so changes made in SettingsActivity apply as soon as
        // this activity is visible again.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        getSettings();

        textView = (TextView) findViewById(R.id.textView);
        // One intent is shared by all four click handlers.
        final Intent btActivityIntent = new Intent(MainActivity.this, BTActivity.class);

        Button buttonEnable = (Button) findViewById(R.id.enableButton1);
        Button buttonDisable = (Button) findViewById(R.id.disableButton1);
        Button otherButton1 = (Button) findViewById(R.id.otherButton1);
        Button otherButton2 = (Button) findViewById(R.id.otherButton2);

        buttonEnable.setText(textButton1);
        buttonDisable.setText(textButton2);
        otherButton1.setText(textButton3);
        otherButton2.setText(textButton4);

        // GONE also removes the button from the layout, so the space is not left blank.
        otherButton1.setVisibility(enableOtherButton1 ? View.VISIBLE : View.GONE);
        otherButton2.setVisibility(enableOtherButton2 ? View.VISIBLE : View.GONE);
        // All four handlers follow one rule. With no address, the tap opens device selection. With
        // an address but no connected thread, for example after a failed connect, the tap does
        // nothing.
        buttonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btAddress.equals("")) {
                    startActivity(btActivityIntent);
                } else if (mConnectedThread != null)
                    mConnectedThread.write(command1);    // Отправляем через Bluetooth
            }
        });

        buttonDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btAddress.equals("")) {
                    startActivity(btActivityIntent);
                } else if (mConnectedThread != null)
                    mConnectedThread.write(command2);    // Отправляем через Bluetooth
            }
        });

        otherButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btAddress.equals("")) {
                    startActivity(btActivityIntent);
                } else if (mConnectedThread != null)
                    mConnectedThread.write(command3);    // Отправляем через Bluetooth
            }
        });

        otherButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btAddress.equals("")) {
                    startActivity(btActivityIntent);
                } else if (mConnectedThread != null)
                    mConnectedThread.write(command4);    // Отправляем через Bluetooth
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The reconnect timer stops while the activity is not in front. A cancelled Timer cannot
        // be scheduled again, which is why the disconnect branch always builds a new one.
        if (timer1 != null) {
            timer1.cancel();
            timer1.purge();
            timerIsWork = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        if (mConnectedThread != null) //Если поток был создан
        {
            // Closing the socket makes the blocked read in run throw, which ends the reading
            // thread.
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // A single unregister call removes every filter registered for mReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume [" + btAddress + "]");
        if (btAddress != "") {
            connectToCurrentDevice();
        }
    }

    /**
     * Does nothing while a thread exists, so repeated calls from onResume and timer ticks do not
     * open a second socket. connect() blocks the calling thread, here the UI thread, until the
     * link is up or fails.
     */
    private void connectToCurrentDevice() {
        if (mConnectedThread == null) //Если поток не был создан
        {
            Log.d(TAG, "Создаем поток");
            Log.d(TAG, "MAC-адрес удаленного устройства: " + btAddress);

            // An address the adapter rejects throws, and the outer catch handles it.
            // mConnectedThread then stays null.
            BluetoothDevice device = btAdapter.getRemoteDevice(btAddress); // Получаем удаленное устройство
            // Прекращаем поиск устройств
            btAdapter.cancelDiscovery();

            try {
                // Создаем сокет для соединения
                BluetoothSocket btsocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                Log.d(TAG, "Устанавливаем соединение с " + device.getName());

                try {
                    btsocket.connect(); //Устанавливаем соединение
                    // The thread is created only after connect() returns, so a non-null
                    // mConnectedThread means the socket was connected when it was built.
                    mConnectedThread = new ConnectedThread(btsocket); // Создаем новый тред с соединением с устройством
                    mConnectedThread.start(); // Запускаем поток
                    Log.d(TAG, "Запускаем поток");

                } catch (IOException e2) {
                    Log.d(TAG, "ERROR: " + e2.getMessage());
                    Log.e(TAG, "ERROR CONNECTION TO SOCKET");
                    // wasConnected turns true at the first ACL connection and is never cleared
                    // here. After that, a failed connect keeps the address so reconnect ticks can
                    // retry it. Before that, the address is dropped so the next tap opens device
                    // selection.
                    if (!wasConnected)  {
                        resetName();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_connected) + " " + device.getName(),
                            Toast.LENGTH_SHORT).show();
                    // If close() itself throws, the outer catch logs it and the thread stays null.
                    btsocket.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "bad create socket");
            }
        } //if (mConnectedThread == null)
    }

    // Класс, который получает и отдает данные
    private class ConnectedThread extends Thread {

        /**
         * The socket is owned by this thread from here on, and cancel() is the only place it is
         * closed.
         */
        private BluetoothSocket mmSocket = null;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;

        // Создаем соединение
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket; // Сохраняем сокет

            try {
                // Получаем входящий и исходящий потоки данных
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
                Log.d(TAG, "Поток успешно запущен. Сокет создан");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Функция в потоке, где идет получение данных
        @Override
        public void run() {
            // One buffer is reused for every read. Each message gets a clone, because the next
            // read may overwrite the buffer before the Handler has decoded it.
            byte[] buffer = new byte[256];
            int bytes;

            // Слушаем поток, пока не произойдет ошибка (например, при закрытии сокета)
            while (true) {
                try {
                    // Получаем от Arduino данные
                    bytes = mmInStream.read(buffer); // Получаем кол-во байт и само собщение в байтовый массив
                    // arg1 carries the byte count, and arg2 is unused.
                    h.obtainMessage(RECIEVE_MESSAGE, bytes, -1, buffer.clone()).sendToTarget(); // Отправляем в очередь сообщений Handler
                } catch (IOException e) {
                    Log.d(TAG, "Ошибка при получении данных", e);
                    // Closing the socket through cancel() lands here, so this break is how the
                    // thread ends.
                    break;
                }
            }
        }

        // Посылаем данные Arduino
        public void write(String message) {
            Log.d(TAG, "Метод отправки сообщения");
            // The command string is sent exactly as stored, with no line ending added. For example
            // "11" goes out as the two bytes of '1' and '1'.
            byte[] msg = message.getBytes();

            try {
                // Runs on whichever thread calls write, which for the buttons is the UI thread.
                mmOutStream.write(msg);
                Log.d(TAG, "Добавляем в очередь сообщение [" + message + "]");
            } catch (IOException e) {
                Log.e(TAG, "Ошибка отправки данных", e);
            }

        }

        // Завершить передачу данных
        public void cancel() {
            try {
                // Closing also wakes the blocked read in run, which then exits its loop.
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Ошибка при закрытии сокета", e);
            }
        }

    }

    /**
     * Built during field initialization on the main thread, so handleMessage and sb are used only
     * on that thread.
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RECIEVE_MESSAGE:                                                   // если приняли сообщение в Handler
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are decoded, so leftover bytes from an earlier,
                    // longer read are ignored.
                    String strIncom = new String(readBuf, 0, msg.arg1);    // формируем строку
                    sb.append(strIncom);                                                // добавляем в строку
                    int endOfLineIndex = sb.indexOf("\r\n");                            // определяем символы конца строки
                    // A line split across several reads accumulates in sb until CRLF arrives. Each
                    // line is then taken out with its CRLF, and what follows stays in sb.
                    while (endOfLineIndex >= 0) {                                        // если встречаем конец строки,
                        String sbprint = sb.substring(0, endOfLineIndex);               // то извлекаем строку
                        // For example, with sb holding "ON\r\nOF", the index is 2, "ON" is logged,
                        // and deleting 4 chars leaves "OF". A later "F\r\n" then completes "OFF".
                        sb.delete(0, endOfLineIndex + 2);                               // и удаляем её из sb
                        // вывод сообщений
                        Log.i(TAG, "Ответ от Arduino: " + sbprint);
                        endOfLineIndex = sb.indexOf("\r\n");
                    }
                    break;
            }
        }
    };

    /**
     * Registered in onCreate for three ACL actions. It runs on the main thread, so it can touch
     * views and the fields shared with the click handlers.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events for other devices return here. While btAddress is empty it matches no device,
            // so every event is ignored.
            if (!device.getAddress().equals(btAddress)) return;
            // Устройство подключено
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                textView.setText(getResources().getString(R.string.connected_to) + " " + btName);
                // Reconnect settings are reloaded on each connection, and the attempt counter
                // starts from zero for the next drop.
                getSettingReconnect();
                reconnectAttempts = 0;
                wasConnected = true;
                if (timerIsWork) {
                    timer1.cancel();
                    timer1.purge();
                    timerIsWork = false;
                }
                Log.d(TAG, "Успешно подключен к " + btName + " [" + btAddress + "]");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                textView.setText("запрос на отключение");
                // A requested disconnect turns retrying off. The DISCONNECTED event that follows
                // then clears the address instead of starting the timer. The setting comes back on
                // the next start or connection.
                reconnectEnable = false;
                reconnectAttempts = 0;
                Log.d(TAG, "Запрос на отключение");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                textView.setText(getResources().getString(R.string.not_connected));
                // Dropping the thread lets connectToCurrentDevice build a fresh socket on the next
                // attempt.
                if (mConnectedThread != null) //Если поток был создан
                {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                Log.d(TAG, "Отключен");
                if (reconnectEnable) {
                    // Each timer tick counts its own attempt, so this line shows the first one to come.
                    textView.setText("Переподключение. Попытка " + (reconnectAttempts + 1) + " из " + reconnectAttemptsCount);
                    textView.invalidate();
                    // Any earlier retry timer is stopped before it is replaced, so only one set of
                    // ticks runs at a time.
                    if (timer1 != null) timer1.cancel();
                    timer1 = new Timer();
                    // TimerTask runs on the Timer's own thread. The work moves to the UI thread
                    // because it changes views and the fields the receiver and buttons use.
                    timer1.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    timerIsWork = true;
                                    reconnectAttempts++;
                                    textView.setText("Переподключение. Попытка " + reconnectAttempts + " из " + reconnectAttemptsCount);
                                    textView.invalidate();
                                    if (btAddress != "") {
                                        // If an earlier tick has already connected, this call
                                        // returns at once. Later ticks only raise the count until
                                        // ACL_CONNECTED cancels the timer.
                                        connectToCurrentDevice();
                                    }
                                    // The limit is checked after the connect call, so the last
                                    // allowed attempt still runs before giving up, unless it
                                    // connected. Clearing the name then makes the buttons open
                                    // BTActivity again.
                                    if (mConnectedThread == null && reconnectAttempts >= reconnectAttemptsCount) {
                                        Log.d(TAG, "RECONNECT ATTEMPTS IS END");
                                        textView.setText(getResources().getString(R.string.not_connected));
                                        textView.invalidate();
                                        timer1.cancel();
                                        timer1.purge();
                                        timerIsWork = false;
                                        resetName();
                                    }
                                }
                            });
                        }
                    }, 0, Math.max(reconnectSeconds, 1) * 1000);
                } else {
                    // Without retrying, the chosen device is forgotten, and the next button tap
                    // opens selection.
                    resetName();
                }
            }
        }
    };

    private void getSettings() {
        // The second argument is the default used when the key has never been saved.
        command1 = sharedPreferences.getString("command_button1", "1");
        command2 = sharedPreferences.getString("command_button2", "0");
        command3 = sharedPreferences.getString("command_button3", "11");
        command4 = sharedPreferences.getString("command_button4", "00");

        textButton1 = sharedPreferences.getString("text_button1", getResources().getString(R.string.enable_led));
        textButton2 = sharedPreferences.getString("text_button2", getResources().getString(R.string.disable_led));
        textButton3 = sharedPreferences.getString("text_button3", "empty text");
        textButton4 = sharedPreferences.getString("text_button4", "empty text");

        enableOtherButton1 = sharedPreferences.getBoolean("enable_button3", false);
        enableOtherButton2 = sharedPreferences.getBoolean("enable_button4", false);

        // Reconnect settings are read here as well, so they are known before the first disconnect.
        getSettingReconnect();
    }

    private void getSettingReconnect() {
        reconnectEnable = sharedPreferences.getBoolean("reconnect_enable", false);
        // Both values are stored as strings and parsed here. Text that is not a decimal integer
        // makes Integer.valueOf throw NumberFormatException.
        reconnectAttemptsCount = Integer.valueOf(sharedPreferences.getString("reconnect_attempts", "3"));
        reconnectSeconds = Integer.valueOf(sharedPreferences.getString("reconnect_seconds", "5"));

        Log.d(TAG,"reconnectEnable: " + (reconnectEnable ? "Да" : "Нет"));
        Log.d(TAG,"reconnectAttemptsCount: " + reconnectAttemptsCount);
        Log.d(TAG,"reconnectSeconds: " + reconnectSeconds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case (R.id.action_settings): {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                // Request code 0. Changed settings are applied by getSettings in onStart when this
                // activity comes back to the front.
                startActivityForResult(intent, 0);
                break;
            }
            default:
                // Any other item goes to the default handling, and its result is returned
                // unchanged.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
