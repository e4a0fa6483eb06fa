package com.telrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.telrevio.abroad.R;
import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.common.ZeronerApplication;
import com.telrevio.moldel.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;
import standin.Band;

@RunWith(RobolectricTestRunner.class)
public class HardwareUpdateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private Band band;

    @Before
    public void connectBand() throws Exception {
        ZeronerApplication.flag = true;
        host = new AndroidHost();
        band = new Band("C0:FF:EE:00:00:01");
        band.powerOn();
        UserConfig config = UserConfig.getInstance(app);
        config.setDerviceAddress(band.address);
        config.save(app);
        assertTrue(host.waitFor(() -> WristBandDevice.getInstance(app).isConnected() && !config.getPower().isEmpty(), 10000));
    }

    @Test
    public void opensWithTheBandsInfo() {
        HardwareUpdateActivity activity = Robolectric.buildActivity(HardwareUpdateActivity.class).setup().get();
        assertEquals("Firmware update", activity.getTitle().toString());
        assertEquals("Model: I5 Plus", text(activity, R.id.iwown_model));
        assertEquals("Barcode: C0:FF:EE:00:00:01", text(activity, R.id.iwown_barcode));
        assertEquals("Firmware version: 2.1.5", text(activity, R.id.iwown_version_code));
        assertEquals("Power: 80%", text(activity, R.id.iwown_power));
    }

    private static String text(HardwareUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
