/*
 * Keeps one BLE link to the band per application and speaks the packet format above over it.
 * connect starts an LE scan, scanCallback opens GATT when the saved address is seen, and
 * gattCallback finds the band's service, turns on notifications and then queues a version query
 * and a battery query. Every outgoing packet is built by packet and handed by send to the
 * single-thread queue, whose WriteOneDataTask calls writeData; writeData blocks on the semaphore
 * until onCharacteristicWrite releases it, so one write is in flight at a time. Band replies come
 * back as notifications, and onReply parses them into UserConfig and saves it.
 */
package com.telrevio.bluebooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.google.gson.Gson;
import com.telrevio.moldel.FMdeviceInfo;
import com.telrevio.moldel.UserConfig;
import com.telrevio.task.NewAgreementBackgroundThreadManager;
import com.telrevio.task.WriteOneDataTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/*
 * Packet format between the app and the band, one GATT write (app to band) or notification (band
 * to app) each:
 *   0x5A | command | payload length, 2 bytes little-endian | payload
 * Commands: 0x01 version info (the band answers "model;swversion;oadmode;fontlib" in UTF-8),
 * 0x02 battery (the band answers one byte, percent), 0x03 restart into DFU mode, 0x10 SMS alert
 * and 0x11 SMS alert of the newer protocol (UTF-8 text), 0x12 text in the band's own font and
 * 0x13 text drawn with the font library (a type byte, then UTF-8 text).
 */

/**
 * The band, one per application: finds it by its address, keeps a GATT connection to it and
 * writes packets to it through the background queue.
 */
@SuppressLint("MissingPermission")
public class WristBandDevice {
    public static final UUID BAND_SERVICE = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
    public static final UUID BAND_WRITE = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
    public static final UUID BAND_NOTIFY = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte HEADER = 0x5A;
    public static final byte CMD_VERSION_INFO = 0x01;
    public static final byte CMD_BATTERY = 0x02;
    public static final byte CMD_UPDATE = 0x03;
    public static final byte CMD_SMS_ALERT = 0x10;
    public static final byte CMD_SMS_ALERT_NEW = 0x11;
    public static final byte CMD_MORE_TIME_NEW = 0x12;
    public static final byte CMD_FONT_LIBRARY = 0x13;
    /**
     * Milliseconds writeData waits for onCharacteristicWrite before it gives up and returns false.
     */
    private static final long WRITE_TIMEOUT = 3000;

    /**
     * Keyed by the application context, so getInstance hands every caller the same device object.
     */
    private static final Map<Context, WristBandDevice> instances = new WeakHashMap<Context, WristBandDevice>();
    private final Context app;
    private final BluetoothAdapter adapter;
    /**
     * Starts with no permits; each onCharacteristicWrite adds one and writeData takes one.
     */
    private final Semaphore written = new Semaphore(0);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean connected;
    /**
     * Set by onCharacteristicWrite just before it releases the semaphore, so writeData reads the
     * status of the write it waited for.
     */
    private volatile int writeStatus;
    /**
     * scanning and address are only changed under the instance lock, by connect, stopLeScan and
     * scanCallback.
     */
    private boolean scanning;
    private String address;

    private WristBandDevice(Context app) {
        this.app = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized WristBandDevice getInstance(Context context) {
        // Using the application context means an activity and TimeService get the same band and
        // the same GATT link.
        Context app = context.getApplicationContext();
        WristBandDevice band = instances.get(app);
        if (band == null) {
            band = new WristBandDevice(app);
            instances.put(app, band);
        }
        return band;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Scans for the band with this address and connects to it once seen. */
    public synchronized void connect(String address) {
        // While a scan runs or a GATT link is open or opening, further calls do nothing and the
        // address is not replaced; gatt returns to null only in the disconnect callback.
        if (scanning || gatt != null) {
            return;
        }
        this.address = address;
        // startLeScan returns false when the scan did not start; scanning then stays false, so
        // TimeService's next check tries again.
        scanning = adapter.startLeScan(scanCallback);
    }

    public synchronized void stopLeScan() {
        adapter.stopLeScan(scanCallback);
        scanning = false;
    }

    /**
     * Only builds the packet, here the four bytes 5A 01 00 00; the caller decides how to send it.
     */
    public byte[] getFmVersionInfo() {
        return packet(CMD_VERSION_INFO, new byte[0]);
    }

    public byte[] updateDevice() {
        return packet(CMD_UPDATE, new byte[0]);
    }

    /**
     * Payload is the type byte followed by the text's UTF-8 bytes, as built by typed.
     */
    public void writeWristBandFontLibrary(Context context, int type, String text) {
        send(context, packet(CMD_FONT_LIBRARY, typed(type, text)));
    }

    public void writeWristBandMoreTimeNew(Context context, int type, String text) {
        send(context, packet(CMD_MORE_TIME_NEW, typed(type, text)));
    }

    public void writeWristBandSmsAlertNew(Context context, String text) {
        send(context, packet(CMD_SMS_ALERT_NEW, text.getBytes(StandardCharsets.UTF_8)));
    }

    public void writeWristBandSmsAlert(Context context, String text) {
        send(context, packet(CMD_SMS_ALERT, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes one packet and waits until the band took it; false when it did not. */
    public boolean writeData(byte[] data) {
        // Local copy, so the disconnect callback setting gatt to null between the check and the
        // write cannot change which link is used.
        BluetoothGatt current = gatt;
        if (!connected || current == null) {
            return false;
        }
        // Drops a permit left by a late callback from an earlier write that timed out, so it
        // cannot count as this write's confirmation.
        written.drainPermits();
        writeCharacteristic.setValue(data);
        try {
            // Short-circuits: false when the write could not be started, when no callback arrives
            // within WRITE_TIMEOUT, or when the callback reports a status other than success.
            return current.writeCharacteristic(writeCharacteristic) && written.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    && writeStatus == BluetoothGatt.GATT_SUCCESS;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static void send(Context context, byte[] packet) {
        // All packets go through the one queue, so writeData calls never overlap and the single
        // semaphore stays matched to one write.
        NewAgreementBackgroundThreadManager.getInstance().addTask(new WriteOneDataTask(context, packet));
    }

    private static byte[] typed(int type, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // One extra byte up front for the type; for type 2 and "Hi" the payload is 02 48 69.
        byte[] payload = new byte[bytes.length + 1];
        payload[0] = (byte) type;
        System.arraycopy(bytes, 0, payload, 1, bytes.length);
        return payload;
    }

    public static byte[] packet(byte command, byte[] payload) {
        byte[] packet = new byte[payload.length + 4];
        packet[0] = HEADER;
        packet[1] = command;
        // Length goes little-endian into bytes 2 and 3: a 300-byte payload, 0x012C, is written as
        // 2C 01.
        packet[2] = (byte) payload.length;
        packet[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    /** The payload of a well-formed packet, else null. */
    public static byte[] payload(byte[] packet) {
        if (packet == null || packet.length < 4 || packet[0] != HEADER) {
            return null;
        }
        // Masking with 0xFF keeps bytes above 0x7F from turning negative; 2C 01 reads back as 300.
        int length = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
        // The packet must be exactly length + 4 bytes; one byte short or one extra gives null, and
        // an empty payload gives an empty array.
        return packet.length == length + 4 ? Arrays.copyOfRange(packet, 4, packet.length) : null;
    }

    private void onReply(BluetoothGatt g, byte[] packet) {
        byte[] payload = payload(packet);
        if (payload == null) {
            return;
        }
        UserConfig config = UserConfig.getInstance(app);
        // The version reply is split on ';' into model, software version, oadmode and font
        // library, and stored as FMdeviceInfo JSON together with the band's address.
        if (packet[1] == CMD_VERSION_INFO) {
            String[] fields = new String(payload, StandardCharsets.UTF_8).split(";");
            FMdeviceInfo info = new FMdeviceInfo(fields[0], fields[1], g.getDevice().getAddress(), Integer.parseInt(fields[2]));
            config.setDevicesInfo(new Gson().toJson(info));
            config.setFont_lib(Integer.parseInt(fields[3]));
        } else if (packet[1] == CMD_BATTERY && payload.length == 1) {
            // Read as unsigned, so the percent byte is stored as a decimal string from 0 to 255.
            config.setPower(String.valueOf(payload[0] & 0xFF));
        } else {
            // Other commands, and battery replies of any other length, change nothing and are not
            // saved.
            return;
        }
        config.save(app);
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (WristBandDevice.this) {
                // Results for other devices, and ones that arrive after the scan was stopped, are
                // ignored; the address is compared without regard to case.
                if (scanning && device.getAddress().equalsIgnoreCase(address)) {
                    stopLeScan();
                    // autoConnect is false, so this is a direct connection attempt; gatt is set
                    // before the lock is released, so connect then sees a link in progress.
                    gatt = device.connectGatt(app, false, gattCallback);
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // connected stays false until notifications are on, so writeData refuses packets
                // during discovery.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // Closing releases this GATT client; the identity check keeps a newer link from
                // being cleared by an old one's callback.
                g.close();
                synchronized (WristBandDevice.this) {
                    if (gatt == g) {
                        gatt = null;
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(BAND_SERVICE);
            if (service == null) {
                // A device without the band's service is dropped; the disconnect then comes back
                // through STATE_DISCONNECTED, which closes it.
                g.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(BAND_WRITE);
            BluetoothGattCharacteristic notify = service.getCharacteristic(BAND_NOTIFY);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Writing ENABLE_NOTIFICATION_VALUE to the descriptor is what makes the band send
            // notifications; onDescriptorWrite follows when it completes.
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // From here the link is usable; the two queued queries are answered by notifications
            // that onReply stores.
            connected = true;
            send(app, getFmVersionInfo());
            send(app, packet(CMD_BATTERY, new byte[0]));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writeStatus = status;
            // Wakes the writeData call waiting on the semaphore.
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onReply(g, characteristic.getValue());
        }
    };
}
