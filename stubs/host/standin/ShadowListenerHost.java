/*
 * Stand-in for the system's side of a notification listener's older cancel call,
 * cancelNotification(package, tag, id), which Robolectric's shadow leaves out: it cancels the
 * matching active notification as the system would.
 */
package standin;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;

@Implements(NotificationListenerService.class)
public class ShadowListenerHost extends ShadowNotificationListenerService {
    @Implementation
    protected void cancelNotification(String pkg, String tag, int id) {
        // This cancels for any target SDK, unlike Android, which since Lollipop honours this call
        // only for apps targeting earlier versions.
        for (StatusBarNotification sbn : getActiveNotifications(null, 0)) {
            if (sbn.getPackageName().equals(pkg) && TextUtils.equals(sbn.getTag(), tag) && sbn.getId() == id) {
                cancelNotification(sbn.getKey());
            }
        }
    }
}
