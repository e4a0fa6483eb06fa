/*
 * Stand-in for the wrist band, a device, on Robolectric's Bluetooth shadows. It advertises, takes
 * the app's GATT connection, decodes the packets that the app writes (the format described at the
 * top of WristBandDevice) and keeps what the band would show, and answers the version-info and
 * battery queries with the values given to it. After the update command it restarts in DFU mode:
 * it advertises the DFU service under dfuName from dfuAddress, answers the steps of Nordic's legacy
 * DFU and keeps the image it received, then restarts as the band. Its GATT callbacks run on one
 * thread of its own, a connection event apart, as a radio's would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.util.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Band {
    static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final long ADVERTISING_INTERVAL = 1000;
    private static final long CONNECTION_INTERVAL = 3;

    public final String address;
    public final String dfuAddress;
    public String name = "I5+ band";
    public String dfuName = "DfuTarg3";
    public String model = "I5+";
    public String swversion = "2.1.5";
    public int oadmode = 2;
    public int fontLib;
    public int battery = 80;
    /** What the band shows, one entry per text: "alert:", "alert-new:", "text:" or "font:", then the text. */
    public final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    /** The firmware image received in DFU mode, and its type (2 bootloader, 4 application). */
    public volatile byte[] image;
    public volatile int imageType;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean dfuMode;
    private volatile Link link;

    public Band(String address) {
        this.address = address;
        int last = Integer.parseInt(address.substring(address.length() - 2), 16);
        dfuAddress = address.substring(0, address.length() - 2) + String.format("%02X", (last + 1) & 0xFF);
    }

    /** Starts advertising and taking connections. */
    public void powerOn() {
        shadowOf(adapter.getRemoteDevice(address)).setName(name);
        shadowOf(adapter.getRemoteDevice(dfuAddress)).setName(dfuName);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> accept(gatt, false));
        shadowOf(adapter.getRemoteDevice(dfuAddress)).setGattConnectionInterceptor(gatt -> accept(gatt, true));
        main.post(advertising);
    }

    public boolean isInDfuMode() {
        return dfuMode;
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (link == null) {
                BluetoothDevice device = adapter.getRemoteDevice(dfuMode ? dfuAddress : address);
                byte[] record = dfuMode ? advertisement(Constants.UPDATE_SERVICE_MAIN_, dfuName) : advertisement(null, name);
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, -50, record);
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    /** Advertising data: the service list (16-bit band service or a 128-bit one), then the name. */
    private static byte[] advertisement(UUID service, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(20 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        if (service == null) {
            record.put((byte) 3).put((byte) 0x03).putShort((short) (WristBandDevice.BAND_SERVICE.getMostSignificantBits() >>> 32));
        } else {
            record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        }
        record.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
        return record.array();
    }

    private void accept(BluetoothGatt gatt, boolean dfu) {
        if (dfu != dfuMode) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service;
        BluetoothGattCharacteristic notify;
        if (dfu) {
            service = new BluetoothGattService(Constants.UPDATE_SERVICE_MAIN_, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(service, DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(service, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        } else {
            service = new BluetoothGattService(WristBandDevice.BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(service, WristBandDevice.BAND_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
            notify = characteristic(service, WristBandDevice.BAND_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        notify.addDescriptor(new BluetoothGattDescriptor(WristBandDevice.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link accepted = new Link(gatt, shadow.getGattCallback(), notify, dfu);
        link = accepted;
        shadow.setGattCallback(accepted);
        later(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Runs on the radio thread one connection event (a few milliseconds) later, in order. */
    private void later(Runnable event) {
        radio.execute(() -> {
            try {
                Thread.sleep(CONNECTION_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            event.run();
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One connection: the app's callback, called on the radio thread after the band acted. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final boolean dfu;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private boolean expectingSizes;
        private int expected;
        private int packetsPerReceipt;
        private int packets;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify, boolean dfu) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
            this.dfu = dfu;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (!dfu) {
                onBandPacket(value);
            } else if (characteristic.getUuid().equals(DFU_PACKET)) {
                onDfuData(value);
            } else {
                onDfuCommand(value);
            }
        }

        private void send(byte... value) {
            later(() -> {
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify, value);
            });
        }

        private void restart(boolean intoDfu) {
            later(() -> {
                shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
                dfuMode = intoDfu;
            });
        }

        private void onBandPacket(byte[] packet) {
            byte[] payload = WristBandDevice.payload(packet);
            if (payload == null) {
                return;
            }
            String text = new String(payload, StandardCharsets.UTF_8);
            switch (packet[1]) {
                case WristBandDevice.CMD_VERSION_INFO:
                    byte[] info = (model + ";" + swversion + ";" + oadmode + ";" + fontLib).getBytes(StandardCharsets.UTF_8);
                    send(WristBandDevice.packet(WristBandDevice.CMD_VERSION_INFO, info));
                    break;
                case WristBandDevice.CMD_BATTERY:
                    send(WristBandDevice.packet(WristBandDevice.CMD_BATTERY, new byte[]{(byte) battery}));
                    break;
                case WristBandDevice.CMD_UPDATE:
                    restart(true);
                    break;
                case WristBandDevice.CMD_SMS_ALERT:
                    shown.add("alert:" + text);
                    break;
                case WristBandDevice.CMD_SMS_ALERT_NEW:
                    shown.add("alert-new:" + text);
                    break;
                case WristBandDevice.CMD_MORE_TIME_NEW:
                    shown.add("text:" + text.substring(1));
                    break;
                case WristBandDevice.CMD_FONT_LIBRARY:
                    shown.add("font:" + text.substring(1));
                    break;
                default:
                    break;
            }
        }

        /** Legacy DFU control point: start (1), packet receipt request (8), receive (3), validate (4), activate (5), reset (6). */
        private void onDfuCommand(byte[] command) {
            switch (command[0]) {
                case 1:
                    imageType = command.length > 1 ? command[1] : 4;
                    expectingSizes = true;
                    break;
                case 8:
                    packetsPerReceipt = (command[1] & 0xFF) | (command[2] & 0xFF) << 8;
                    break;
                case 3:
                    received.reset();
                    packets = 0;
                    break;
                case 4:
                    // Only the received size is compared with the announced sizes here, whereas a
                    // Nordic legacy DFU bootloader also checks the image against the CRC from the
                    // init packet and answers 5 when it differs.
                    send((byte) 0x10, (byte) 4, (byte) (received.size() == expected ? 1 : 5));
                    break;
                case 5:
                    image = received.toByteArray();
                    restart(false);
                    break;
                case 6:
                    restart(false);
                    break;
                default:
                    // Op code 2, the init packet, falls here and is answered 3 (not supported),
                    // unlike a Nordic legacy DFU bootloader, which accepts it.
                    send((byte) 0x10, command[0], (byte) 3);
                    break;
            }
        }

        /** Legacy DFU packet: first the image sizes (soft device, bootloader, application), then the image. */
        private void onDfuData(byte[] data) {
            if (expectingSizes) {
                expectingSizes = false;
                ByteBuffer sizes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                expected = 0;
                while (sizes.remaining() >= 4) {
                    expected += sizes.getInt();
                }
                send((byte) 0x10, (byte) 1, (byte) 1);
                return;
            }
            received.write(data, 0, data.length);
            packets++;
            if (received.size() >= expected) {
                send((byte) 0x10, (byte) 3, (byte) (received.size() == expected ? 1 : 4));
            } else if (packetsPerReceipt > 0 && packets % packetsPerReceipt == 0) {
                send(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(received.size()).array());
            }
        }
    }
}
