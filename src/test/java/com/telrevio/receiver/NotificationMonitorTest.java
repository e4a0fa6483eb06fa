/*
 * Feeds notifications to NotificationMonitor by calling onNotificationPosted directly, and reads
 * what reached the band from Band.shown, whose entries are prefixed by the way they were sent
 * (font:, text:, alert:, alert-new:). Each test connects the band, then creates and binds the
 * service. The locale, the band model and static switches in ZeronerApplication decide the form.
 * The last tests cover the start-up scan of active notifications, the control broadcast and the
 * push table's cleanup by date.
 */
package com.telrevio.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.common.ZeronerApplication;
import com.telrevio.dao.DaoFactory;
import com.telrevio.dao.SoftPushDAO;
import com.telrevio.moldel.PushSoft;
import com.telrevio.moldel.UserConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Arrays;
import java.util.Locale;

import standin.AndroidHost;
import standin.Band;
import standin.ShadowListenerHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListenerHost.class)
public class NotificationMonitorTest {
    private static final String A66 = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private AndroidHost host;
    private Band band;
    private ServiceController<NotificationMonitor> controller;
    private int id;

    @Before
    public void setUp() throws Exception {
        ZeronerApplication.flag = true;
        ZeronerApplication.smsAlert = true;
        ZeronerApplication.newAPI = true;
        ZeronerApplication.smsFlag = 0;
        host = new AndroidHost();
        band = new Band("C0:FF:EE:00:00:01");
        controller = Robolectric.buildService(NotificationMonitor.class, new Intent(NotificationListenerService.SERVICE_INTERFACE));
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so the China locale set by one test would
        // otherwise leak into the next.
        Locale.setDefault(locale);
    }

    private NotificationMonitor connectAndBind() {
        band.powerOn();
        UserConfig config = UserConfig.getInstance(app);
        config.setDerviceAddress(band.address);
        config.save(app);
        assertTrue(host.waitFor(() -> WristBandDevice.getInstance(app).isConnected() && !config.getPower().isEmpty(), 10000));
        NotificationMonitor monitor = controller.create().bind().get();
        // Runs what binding left queued on the main thread, such as the scan of active
        // notifications, before any posting begins.
        host.advance(0);
        return monitor;
    }

    private StatusBarNotification sbn(String pkg, String ticker, long postTime) {
        Notification notification = new Notification.Builder(app, "messages").setTicker(ticker).build();
        // The pre-incremented id gives each notification its own key, since the key joins user,
        // package, id, tag and uid, so two posts with the same text remain distinct notifications.
        return new StatusBarNotification(pkg, pkg, ++id, null, 0, 0, notification, Process.myUserHandle(), null, postTime);
    }

    private void post(NotificationMonitor monitor, String pkg, String... tickers) {
        for (String ticker : tickers) {
            monitor.onNotificationPosted(sbn(pkg, ticker, System.currentTimeMillis() + id));
        }
    }

    /** What the band showed, once it shows count texts. */
    private String[] shown(int count) {
        // If fewer texts arrive within five seconds the list is returned anyway, so the assertion
        // shows what did arrive.
        host.waitFor(() -> band.shown.size() >= count, 5000);
        return band.shown.toArray(new String[0]);
    }

    @Test
    public void smsReachesTheBandOnce() {
        NotificationMonitor monitor = connectAndBind();
        // Repeated identical SMS text is sent once, the number appears without its +86, and a text
        // with a colon of its own passes unchanged.
        post(monitor, "com.android.mms", "+8613800138000: Hello", "+8613800138000: Hello", "Bye", "Bob: 1+1=2");
        assertArrayEquals(new String[]{"font:sms|13800138000: Hello", "font:sms|Bye", "font:sms|Bob: 1+1=2"}, shown(3));
    }

    @Test
    public void smsWithoutStoredDeviceInfoStillReachesTheBandOnTheOlderPath() {
        NotificationMonitor monitor = connectAndBind();
        UserConfig.getInstance(app).setDevicesInfo("");
        ZeronerApplication.newAPI = false;
        // With no stored device info and newAPI off, the older alert path sends only the sender,
        // Bob.
        post(monitor, "com.android.mms", "Bob: Hello");
        assertArrayEquals(new String[]{"alert:Bob"}, shown(1));
    }

    @Test
    public void facebookIsCutToItsWidthAndNotResent() {
        NotificationMonitor monitor = connectAndBind();
        String longText = A66 + "AAAAAAAAAA";
        // A text longer than A66 is cut to A66, and the long text is not sent again even after
        // Other came in between.
        post(monitor, "com.facebook.katana", longText, longText, "Other", longText, "Last");
        assertArrayEquals(new String[]{"font:facebook|" + A66, "font:facebook|Other", "font:facebook|Last"}, shown(3));
    }

    @Test
    public void eachAppKeepsItsPrefixAndWhatsappIsSentOnce() {
        NotificationMonitor monitor = connectAndBind();
        post(monitor, "com.skype.raider", "call me");
        post(monitor, "com.twitter.android", "tweet");
        post(monitor, "com.whatsapp", "hi", "hi", "yo");
        assertArrayEquals(new String[]{"font:skype|call me", "font:twitter|tweet", "font:Whatsapp|hi", "font:Whatsapp|yo"}, shown(4));
    }

    @Test
    public void otherFontsGetTheShortCutAndWhatsappTheWholeText() {
        // In the China locale the facebook text goes out as plain text cut to its first 16
        // characters, while the whatsapp text keeps all of A66.
        Locale.setDefault(Locale.CHINA);
        NotificationMonitor monitor = connectAndBind();
        post(monitor, "com.facebook.katana", A66);
        post(monitor, "com.whatsapp", A66);
        assertArrayEquals(new String[]{"text:" + A66.substring(0, 16), "text:" + A66}, shown(2));
    }

    @Test
    public void modelsWithoutTheMarkerGetShortAlerts() {
        // Model I7 gets alert-new texts: the SMS arrives without its final !, and the facebook
        // post as the app's name instead of its text.
        band.model = "I7";
        NotificationMonitor monitor = connectAndBind();
        post(monitor, "com.android.mms", "Hello World!");
        post(monitor, "com.facebook.katana", "news");
        assertArrayEquals(new String[]{"alert-new:Hello World", "alert-new:Facebook"}, shown(2));
    }

    @Test
    public void theStartUpScanForwardsActiveNotificationsAndCommandsCancelThem() {
        ShadowNotificationListenerService listener = shadowOf(controller.get());
        StatusBarNotification first = sbn("com.facebook.katana", "morning", 1);
        StatusBarNotification last = sbn("com.example.other", "other", 2);
        // Both are active before the listener connects: the scan forwards the facebook one, skips
        // the other package, and getCurrentNotifications keeps both in order.
        listener.addActiveNotification(first);
        listener.addActiveNotification(last);
        NotificationMonitor monitor = connectAndBind();
        assertArrayEquals(new String[]{"font:facebook|morning"}, shown(1));
        assertEquals(Arrays.asList(first.getKey(), last.getKey()), Arrays.asList(
                NotificationMonitor.getCurrentNotifications()[0].getKey(), NotificationMonitor.getCurrentNotifications()[1].getKey()));

        monitor.onNotificationRemoved(first);
        assertSame(first, NotificationMonitor.mRemovedNotification);

        // The control broadcast is limited to this package; cancel_last removes the notification
        // added last and cancel_all removes the rest, each delivered by advance(0).
        app.sendBroadcast(new Intent(NotificationMonitor.ACTION_NLS_CONTROL).putExtra("command", "cancel_last").setPackage(app.getPackageName()));
        host.advance(0);
        assertEquals(1, monitor.getActiveNotifications().length);
        assertEquals(first.getKey(), monitor.getActiveNotifications()[0].getKey());
        app.sendBroadcast(new Intent(NotificationMonitor.ACTION_NLS_CONTROL).putExtra("command", "cancel_all").setPackage(app.getPackageName()));
        host.advance(0);
        assertEquals(0, monitor.getActiveNotifications().length);
    }

    @Test
    public void pushesBeforeTheDayAreDeletedForThatUserOnly() {
        SoftPushDAO dao = (SoftPushDAO) DaoFactory.getInstance(app).getDAO(15);
        dao.insert(push("1", 2026, 12, 31, "old"));
        dao.insert(push("1", 2027, 1, 1, "today"));
        dao.insert(push("2", 2026, 12, 31, "old"));
        // Only user 1's pushes dated before the given day go: that day's push and user 2's older
        // one remain, as the counts from queryMessagePush show.
        dao.deleteDatabyDate("1", 2027, 1, 1);
        assertEquals(0, dao.queryMessagePush("1", "old"));
        assertEquals(1, dao.queryMessagePush("1", "today"));
        assertEquals(1, dao.queryMessagePush("2", "old"));
    }

    private static PushSoft push(String uid, int year, int month, int day, String message) {
        PushSoft push = new PushSoft();
        push.setUid(uid);
        push.setYear(year);
        push.setMonth(month);
        push.setDay(day);
        push.setMessage(message);
        return push;
    }
}
