/*
 * Drives the firmware update screen against a local FirmwareServer and a Band. Each test starts
 * the server on a free port, points the firmware.server property at it and saves user 1001 with a
 * password to UserConfig. It then waits until the band is connected and has reported its power
 * before opening the activity. The update ring is watched through its clickability and its content
 * description, which mirrors its text. AndroidHost.waitFor runs the main looper and the started
 * services while background work goes on, so every wait is a polled condition with a real-time
 * limit.
 */
package com.telrevio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telrevio.abroad.R;
import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.common.TimeService;
import com.telrevio.common.ZeronerApplication;
import com.telrevio.moldel.UserConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.AndroidHost;
import standin.Band;
import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class HardwareUpdateActivityTest {
    /**
     * The server is given this directory's parent, and downloaded files are compared with files
     * under this directory.
     */
    private static final File FIRMWARE = new File("stubs/host/firmware/Nordic");
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserConfig config = UserConfig.getInstance(app);
    private AndroidHost host;
    private Band band;
    private FirmwareServer server;

    @Before
    public void startServerAndBand() throws Exception {
        // Port 0 lets the server take a free port, read back through port(); the map is the only
        // login the server is given, user 1001 with password secret.
        server = new FirmwareServer(0, FIRMWARE.getParentFile(), Collections.singletonMap("1001", "secret"));
        // Utils.getServerUrl reads this property on every call, so setting it before the activity
        // opens is enough to reach this test's server.
        System.setProperty("firmware.server", "http://localhost:" + server.port() + "/");
        ZeronerApplication.flag = true;
        host = new AndroidHost();
        band = new Band("C0:FF:EE:00:00:01");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Powers the band on and saves the login that the screen reads, then returns once the band is
     * connected and a power level is stored, which the power field and the low-power check use.
     */
    private void connect(String password) {
        band.powerOn();
        config.setNewUID(1001);
        config.setPassword(password);
        config.setDerviceAddress(band.address);
        config.save(app);
        assertTrue(host.waitFor(() -> WristBandDevice.getInstance(app).isConnected() && !config.getPower().isEmpty(), 10000));
    }

    private HardwareUpdateActivity open() {
        return Robolectric.buildActivity(HardwareUpdateActivity.class).setup().get();
    }

    private HardwareUpdateActivity openWithFirmware() {
        connect("secret");
        HardwareUpdateActivity activity = open();
        // Waits for a clickable ring and a non-empty bootloader.hex, so callers go on only after
        // the version check and the downloads are done.
        assertTrue(host.waitFor(() -> ring(activity).isClickable() && storage("bootloader.hex").length() > 0, 10000));
        return activity;
    }

    private static View ring(Activity activity) {
        return activity.findViewById(R.id.tasks_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Zeroner/" + name);
    }

    /** The bytes that an Intel HEX file's data records hold, in order. */
    private static byte[] hexData(File file) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(file.toPath())) {
            // A record is ':', a byte count, a four-digit address and a two-digit type, so
            // characters 7 and 8 hold the type and 00 means data, which runs from index 9 up to
            // the two-digit checksum. For :0400000001020304F2 the bytes 01 02 03 04 are written;
            // addresses are ignored, so data is joined in file order.
            if (line.startsWith(":") && line.substring(7, 9).equals("00")) {
                for (int i = 9; i < line.length() - 2; i += 2) {
                    data.write(Integer.parseInt(line.substring(i, i + 2), 16));
                }
            }
        }
        return data.toByteArray();
    }

    /**
     * Taps the ring, then waits up to 20 s for the band to hold an image and be out of DFU mode
     * while the ring shows the given string.
     */
    private void tapAndUpdate(HardwareUpdateActivity activity, int ringText) {
        ring(activity).performClick();
        assertTrue(host.waitFor(() -> band.image != null && !band.isInDfuMode()
                && app.getString(ringText).contentEquals(ring(activity).getContentDescription()), 20000));
    }

    @Test
    public void opensWithTheBandsInfo() {
        connect("secret");
        HardwareUpdateActivity activity = open();
        assertEquals("Firmware update", activity.getTitle().toString());
        assertEquals("Model: I5 Plus", text(activity, R.id.iwown_model));
        assertEquals("Barcode: C0:FF:EE:00:00:01", text(activity, R.id.iwown_barcode));
        assertEquals("Firmware version: 2.1.5", text(activity, R.id.iwown_version_code));
        assertEquals("Power: 80%", text(activity, R.id.iwown_power));
    }

    @Test
    public void downloadsTheNewerFirmwareAndOffersTheUpdate() throws Exception {
        HardwareUpdateActivity activity = openWithFirmware();
        assertEquals("Update", ring(activity).getContentDescription());
        assertArrayEquals(Files.readAllBytes(new File(FIRMWARE, "I5+_font/216.hex").toPath()), Files.readAllBytes(storage("V6.hex").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(FIRMWARE, "I5+-DFU/3.hex").toPath()), Files.readAllBytes(storage("bootloader.hex").toPath()));
    }

    @Test
    public void aBandAtTheNewestVersionIsToldSo() {
        band.swversion = "2.1.6";
        connect("secret");
        HardwareUpdateActivity activity = open();
        assertTrue(host.waitFor(() -> "Latest version".contentEquals(ring(activity).getContentDescription()), 10000));
        assertFalse(ring(activity).isClickable());
        assertFalse(storage("V6.hex").exists());
    }

    @Test
    public void aRefusedLoginOrAnAbsentServerOffersNothing() {
        connect("wrong");
        HardwareUpdateActivity refused = open();
        assertTrue(host.waitFor(() -> "Wrong user name or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(ring(refused).isClickable());

        server.stop();
        config.setPassword("secret");
        HardwareUpdateActivity unanswered = open();
        // A condition that never holds makes waitFor just let two seconds pass.
        host.waitFor(() -> false, 2000);
        assertEquals("Checking version…", ring(unanswered).getContentDescription());
        assertFalse(ring(unanswered).isClickable());
    }

    @Test
    public void tappingTheRingWithoutPowerSendsNothing() {
        HardwareUpdateActivity activity = openWithFirmware();
        config.setPower("");
        ring(activity).performClick();
        host.waitFor(() -> band.isInDfuMode(), 1000);
        assertEquals("Power too low to update", ShadowToast.getTextOfLatestToast());
        assertFalse(band.isInDfuMode());
        assertEquals(band.address, config.getDerviceAddress());
    }

    @Test
    public void tappingTheRingSendsTheBandIntoDfuMode() {
        HardwareUpdateActivity activity = openWithFirmware();
        assertTrue(host.isRunning(TimeService.class));
        ring(activity).performClick();
        assertTrue(host.waitFor(band::isInDfuMode, 5000));
        assertNull(config.getDerviceAddress());
        assertFalse(host.isRunning(TimeService.class));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(band.address, config.getDerviceAddress());
    }

    @Test
    public void theBandInDfuModeGetsTheApplicationImage() throws Exception {
        HardwareUpdateActivity activity = openWithFirmware();
        tapAndUpdate(activity, R.string.activity_update_over);
        assertEquals(4, band.imageType);
        assertArrayEquals(hexData(new File(FIRMWARE, "I5+_font/216.hex")), band.image);
        assertEquals(band.address, config.getDerviceAddress());
    }

    @Test
    public void afterABootloaderImageTheDialogLeadsToBluetoothSettings() throws Exception {
        // The DFU name DfuTarg makes the screen send the bootloader image, type 2; confirming the
        // dialog that follows opens Bluetooth settings, and the result coming back shows the
        // dfu_app_error message.
        band.dfuName = "DfuTarg";
        HardwareUpdateActivity activity = openWithFirmware();
        tapAndUpdate(activity, R.string.activity_update_waitting);
        assertEquals(2, band.imageType);
        assertArrayEquals(hexData(new File(FIRMWARE, "I5+-DFU/3.hex")), band.image);
        // Runs the main-thread work already due, so the dialog exists before it is looked up.
        host.advance(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.dfu_app_error), text(activity, R.id.error_message_push));
    }

    @Test
    public void theImageIsChosenByTheDfuNameAndTheServersBootloaderVersion() {
        HardwareUpdateActivity activity = openWithFirmware();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Lets two seconds of main-thread time pass so that the screen's LE scan callback is
        // registered before it is fetched.
        host.advance(2000);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        byte[] dfuRecord = {17, 0x07, 0x23, (byte) 0xD1, (byte) 0xBC, (byte) 0xEA, 0x5F, 0x78, 0x23, 0x15,
                (byte) 0xDE, (byte) 0xEF, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00};
        // Every name is sent with the same DFU service record, so only the name decides the image:
        // type 2 sends bootloader.hex and type 4 sends V6.hex.
        String[] names = {"DfuTarg", "DfuTar5", "DfuTarg2", "DfuTarg3", "DfuTargX", null};
        int[] types = {2, 2, 2, 4, 4, 4};
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("D0:00:00:00:00:0" + i);
            shadowOf(device).setName(names[i]);
            scan.onLeScan(device, -50, dfuRecord);
            Intent dfu = shadowOf(app).getNextStartedService();
            assertEquals(names[i], types[i], dfu.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0));
            assertEquals(types[i] == 2 ? "bootloader.hex" : "V6.hex", new File(dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH")).getName());
        }
        // An advertisement without the DFU service must start no DFU service.
        scan.onLeScan(adapter.getRemoteDevice("D0:00:00:00:00:09"), -50, new byte[]{3, 0x03, 0x20, (byte) 0xFF});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theBackButtonCleansUpAndReconnectsTheBand() {
        HardwareUpdateActivity activity = openWithFirmware();
        tapAndUpdate(activity, R.string.activity_update_over);
        activity.findViewById(R.id.button_back_menu).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(storage("bootloader.hex").exists());
        assertTrue(host.waitFor(() -> host.isRunning(TimeService.class) && WristBandDevice.getInstance(app).isConnected(), 20000));
    }
}
