/*
 * The app's start on this machine, where Robolectric is its host (run through JUnit, see README):
 * Robolectric creates the application from the manifest, AndroidHost runs the services it starts,
 * the band stand-in is switched on and its address saved as a login would, the firmware screen
 * opens and the notification listener is bound. It prints what the screen shows.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.telrevio.abroad.R;
import com.telrevio.activity.HardwareUpdateActivity;
import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.moldel.UserConfig;
import com.telrevio.receiver.NotificationMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        Band band = new Band(System.getProperty("band.address", "C0:FF:EE:00:00:01"));
        band.powerOn();
        UserConfig config = UserConfig.getInstance(app);
        config.setNewUID(Long.parseLong(System.getProperty("uid", "1001")));
        config.setPassword(System.getProperty("password", "secret"));
        config.setDerviceAddress(band.address);
        config.save(app);
        host.waitFor(() -> WristBandDevice.getInstance(app).isConnected() && !config.getPower().isEmpty(), 10000);

        HardwareUpdateActivity screen = Robolectric.buildActivity(HardwareUpdateActivity.class).setup().get();
        // Robolectric binds the listener directly here, while Android binds a notification
        // listener only after the user grants it notification access in settings.
        Robolectric.buildService(NotificationMonitor.class,
                new Intent(NotificationMonitor.SERVICE_INTERFACE)).create().bind();
        String checking = app.getString(R.string.dfu_version_check);
        host.waitFor(() -> !checking.equals(screen.findViewById(R.id.tasks_view).getContentDescription()), 10000);

        System.out.println("== " + screen.getTitle());
        for (int id : new int[]{R.id.iwown_watch_name, R.id.iwown_model, R.id.iwown_barcode,
                R.id.iwown_version_code, R.id.iwown_power, R.id.error_message_push}) {
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
        System.out.println("[ " + screen.findViewById(R.id.tasks_view).getContentDescription() + " ]");
    }
}
