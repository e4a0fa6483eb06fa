/*
 * Watches notifications on the phone and forwards selected ones to a connected wristband through
 * WristBandDevice. Each non-ongoing posted notification goes through storeNotification, and at
 * startup one Handler message makes updateCurrentNotifications take a snapshot of the active
 * notifications and run nearly the same checks on each entry. SMS-like tickers go to showSms.
 * Notifications from the Facebook, Skype, Twitter and WhatsApp packages configured in UserConfig
 * are checked against the last stored text, recorded through SoftPushDAO, cut by a weighted
 * character count and written in a form chosen by the newAPI flag, device model and font settings.
 * A receiver registered in onCreate cancels the last snapshotted notification, or all of them, on
 * command.
 */
package com.telrevio.receiver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.common.ZeronerApplication;
import com.telrevio.dao.DaoFactory;
import com.telrevio.dao.SoftPushDAO;
import com.telrevio.moldel.DateUtil;
import com.telrevio.moldel.FMdeviceInfo;
import com.telrevio.moldel.PushSoft;
import com.telrevio.moldel.UserConfig;
import com.telrevio.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationMonitor extends NotificationListenerService {
    /**
     * Created together with the service and registered in onCreate. onDestroy unregisters this
     * same instance, so it must stay the one object passed to both calls.
     */
    private CancelNotificationReceiver mReceiver = new CancelNotificationReceiver();
    /**
     * Message code handled by mMonitorHandler. onCreate sends it once, and that message is what
     * triggers updateCurrentNotifications.
     */
    private static final int EVENT_UPDATE_CURRENT_NOS = 0;
    /**
     * Action matched by CancelNotificationReceiver. The intent's "command" extra then chooses
     * between cancel_last and cancel_all, and any other command value is ignored.
     */
    public static final String ACTION_NLS_CONTROL = "com.telrevio.NLSCONTROL";
    /**
     * Holds at most one element: index 0 is the array returned by the latest
     * getActiveNotifications call in updateCurrentNotifications. The list stays empty until that
     * first run, and getCurrentNotifications returns null while it is empty.
     */
    public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();
    /**
     * Length of the snapshot at index 0, written by updateCurrentNotifications right after the
     * snapshot is stored. CancelNotificationReceiver uses it to pick the last element, so it has
     * to match the array at index 0. onNotificationPosted and onNotificationRemoved in this class
     * read or ignore it but do not change it.
     */
    public static int mCurrentNotificationsCounts = 0;
    public static StatusBarNotification mPostedNotification;
    /**
     * Set to the latest notification passed to onNotificationRemoved.
     */
    public static StatusBarNotification mRemovedNotification;
    /**
     * Assigned to the service itself in onCreate before the handler message is queued. This gives
     * every UserConfig, DAO and WristBandDevice call made from the handler or the callbacks a
     * context.
     */
    private Context mContext;
    /**
     * Last SMS ticker text handed to showSms. Both storeNotification and
     * updateCurrentNotifications compare new tickers to it case-insensitively and skip a match, so
     * the same SMS text arriving twice in a row is forwarded only once. It starts empty and is
     * shared by every SMS route in this class.
     */
    private String stringSms = "";
    /**
     * The initial texts of stringFacebook, stringSkype and stringTwitter are replaced by the
     * ticker before they are stored, recorded or sent. Only the log line at the top of the Skype
     * branch can print the initial "Skype". Repeat detection uses the values kept in UserConfig,
     * not these fields.
     */
    private String stringFacebook = "Facebook";
    private String stringSkype = "Skype";
    /**
     * WhatsApp counterpart of the fields above. It is set from the ticker before it is stored,
     * recorded or sent.
     */
    private String stringWhatsapp = "";
    private String stringTwitter = "Twitter";
    /**
     * Post time of the newest Skype notification that reached the newAPI path. A later
     * notification is written on that path only if its getPostTime is strictly greater. It starts
     * at 0, so the first Skype notification with a positive post time passes.
     */
    private long skypeTime;
    /**
     * Same rule as skypeTime, applied to Twitter notifications on the newAPI path.
     */
    private long twitterTime;
    /**
     * Obtained from DaoFactory in onCreate. It is used to ask whether a text was already recorded
     * for the current uid, to insert PushSoft rows and to call deleteDatabyDate.
     */
    private SoftPushDAO softDao;
    /**
     * Reparsed from UserConfig's device-info JSON right before each model check, so it reflects
     * the stored string at that moment rather than an earlier parse.
     */
    private FMdeviceInfo fMdeviceInfo;
    /**
     * Post time of the last WhatsApp notification handled. Both methods set it, but only
     * updateCurrentNotifications requires a newer post time before handling a WhatsApp entry.
     */
    private long postTime;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("onCreate...");
        // The filter holds only ACTION_NLS_CONTROL, so the receiver is not called for other
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NLS_CONTROL);
        // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). It limits ACTION_NLS_CONTROL
        // delivery to broadcasts from this app; below it, the app's signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, getPackageName() + ".permission.NLS_CONTROL", null);
        }
        mContext = this;
        // sendMessage only queues the message. The Handler belongs to the thread that created this
        // service, which is also the thread running onCreate, so updateCurrentNotifications cannot
        // run before onCreate returns. By then softDao, assigned just below, is already set.
        mMonitorHandler.sendMessage(mMonitorHandler
                .obtainMessage(EVENT_UPDATE_CURRENT_NOS));
        // softDao must be assigned before any storeNotification or updateCurrentNotifications call
        // gets past its repeat checks, because both methods then use it.
        softDao = (SoftPushDAO) DaoFactory.getInstance(mContext).getDAO(DaoFactory.SOFT_PUSH);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate. Without this call the registration
        // made with the service's context would outlive the service.
        unregisterReceiver(mReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the superclass binder is what lets the system bind the listener and deliver
        // notification callbacks. The override only adds a log line in front of it.
        LogUtil.i("onBind...");
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications flagged as ongoing are skipped here. updateCurrentNotifications does not
        // apply this filter to its startup snapshot.
        if (!sbn.isOngoing()) {
            storeNotification(sbn);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LogUtil.d("removed...");
        LogUtil.d("have "+mCurrentNotificationsCounts+" active notifications");
        // Only keeps the reference. The count logged above is the value from the last snapshot,
        // not a live count of active notifications.
        mRemovedNotification = sbn;

    }
    /**
     * 消息监听和推送
     * @param sbn
     */
    @SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private void storeNotification(StatusBarNotification sbn) {
        // Any exception thrown while handling this notification is printed and swallowed by the
        // catch at the end of the method. This includes exceptions from UserConfig, the DAO, JSON
        // parsing and device calls. A failure stops only this notification's processing, and side
        // effects already done, such as saved UserConfig values or inserted rows, stay in place.
        try {
            String packageName=sbn.getPackageName();
            // The label falls back to the package name when the package cannot be found. It is
            // compared with the title and ticker below so that text which only repeats the app's
            // name is replaced by more specific text.
            String appName = packageName;
            try {
                ApplicationInfo ai=getPackageManager().getApplicationInfo(packageName, 0);
                appName=getPackageManager().getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
			String notificationText=null;
            // Notification.extras exists from KitKat on. On older releases, or when extras is
            // null, notificationText stays null and the ticker branch below supplies the text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sbn.getNotification().extras!=null) {
				String str = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
				notificationText = str;
				// The title is preferred. An empty or missing title falls back to EXTRA_TEXT, and
				// a title equal to the app label is replaced by EXTRA_TEXT only when that text is
				// non-empty. Example: label "Chat", title "Chat" and text "hi" give "hi", while
				// title "Chat" with empty text keeps "Chat".
				if (str==null||"".equals(str)) {
					notificationText = sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
				}else {

					if (str.equals(appName)) {
						str=sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
						if (str!=null&&!"".equals(str)) {
							notificationText = str;
						}
					}
				}
            }
			// If the extras gave no usable text, the ticker is used. If the chosen text is still
			// just the app label, a non-empty ticker replaces it.
			if (notificationText==null||"".equals(notificationText)) {
				if (sbn.getNotification().tickerText!=null) {
					notificationText = sbn.getNotification().tickerText.toString();
				}
			}else {

				if (notificationText.equals(appName)&&sbn.getNotification().tickerText!=null) {
					String str=sbn.getNotification().tickerText.toString();
					if (str!=null&&!"".equals(str)) {
						notificationText = str;
					}
				}
			}
            // When there is a ticker, notificationText ends up as the ticker text. It is used only by
            // the log line below.
            if(sbn.getNotification().tickerText!=null){
				notificationText= sbn.getNotification().tickerText.toString();
			}
			LogUtil.i("通知中心内容：",notificationText+"通知中心appName"+appName+"apkPackage+"+sbn.getPackageName());
            // Substring match against the configured SMS package, and only while smsAlert is on.
            // This SMS forwarding runs independently of the app branches below.
            // An SMS is forwarded only with its ticker, as the app branches below are.
            if(UserConfig.getInstance(mContext).getApkPackage()!=null&&packageName.indexOf(UserConfig.getInstance(mContext).getApkPackage())>-1&&ZeronerApplication.smsAlert&&sbn.getNotification().tickerText!=null){
                // stringSms is updated before showSms runs. The same text is therefore not tried
                // again even when showSms returns early because of smsFlag or a disconnected band.
                if(!stringSms.equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                    stringSms=sbn.getNotification().tickerText.toString();
                    showSms(sbn);
                }

            }else if(ZeronerApplication.smsAlert&&UserConfig.getInstance(mContext).getApkPackage()!=null&&sbn.getNotification().tickerText!=null){
                // These substring checks are case-sensitive, so only the four listed spellings
                // match. For example, "com.android.mms" matches through "mms", but a package
                // containing only "Sms" matches none of them.
                if(packageName.indexOf("sms")>-1||packageName.indexOf("SMS")>-1||packageName.indexOf("MMS")>-1||packageName.indexOf("mms")>-1){
                    if(!stringSms.equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                        stringSms=sbn.getNotification().tickerText.toString();
                        showSms(sbn);
                    }
                }
                // The three ifs are not exclusive. When a package matches more than one, the first
                // match sets stringSms, so the later ones see the same ticker and do nothing.
                if(packageName.indexOf("com.android.contacts")>-1){
                    if(!stringSms.equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                        stringSms=sbn.getNotification().tickerText.toString();
                        showSms(sbn);
                    }
                }
                //华为短信
                if(sbn.getPackageName().indexOf("com.huawei.message")>-1){
                    if(!stringSms.equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                        stringSms=sbn.getNotification().tickerText.toString();
                        showSms(sbn);
                    }
                }
            }

            // At most one of the Facebook, Skype, Twitter and WhatsApp branches runs per
            // notification, and it runs regardless of the SMS handling above. Packages are
            // compared case-insensitively with the configured names. A null configured name never
            // matches, because equalsIgnoreCase returns false for null.
            if(packageName.equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageFacebook())){
                // When the band is not connected, this branch still calls
                // writeWristBandSmsAlertNew with the "Facebook" label. That call happens without a
                // repeat check and without recording anything.
                if(WristBandDevice.getInstance(mContext).isConnected()){
                    // A notification without a ticker is skipped. So is one whose ticker equals,
                    // ignoring case, the last Facebook text kept in UserConfig.
                    if(sbn.getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoFacebook().equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                        stringFacebook=sbn.getNotification().tickerText.toString();
                        // The new text is saved to UserConfig before the DAO check. It becomes the
                        // reference for the next repeat check even when the DAO reports it as
                        // already recorded and nothing is sent.
                        UserConfig.getInstance(mContext).setInfoFacebook(sbn.getNotification().tickerText.toString());
                        UserConfig.getInstance(mContext).save(mContext);
                        // Recording and sending happen only when queryMessagePush returns zero or
                        // less for this uid and text.
                        if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringFacebook)<=0){
                            PushSoft pushSoft=new PushSoft();
                            DateUtil pushDateUtil=new DateUtil(new Date());
                            pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                            pushSoft.setYear(pushDateUtil.getYear());
                            pushSoft.setMonth(pushDateUtil.getMonth());
                            pushSoft.setDay(pushDateUtil.getDay());
                            pushSoft.setMessage(stringFacebook);
                            softDao.insert(pushSoft);
                            // After the insert, deleteDatabyDate is called with the same uid and
                            // with today's year, month and day, taken from the same DateUtil as
                            // the new row.
                            softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());

                            // Without newAPI, the band gets only the old-style alert with the
                            // fixed label "Facebook". With newAPI, an empty device-info string or
                            // a model without "I5" gives writeWristBandSmsAlertNew with that
                            // label. Only "I5" models get the message text itself.
                            if(ZeronerApplication.newAPI){
                                LogUtil.i("facebook发过来的信息里面："+stringFacebook+"===="+stringFacebook.length());
                                if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                    fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                    // The Facebook checks test the model for "I5", while the
                                    // Skype, Twitter, WhatsApp and SMS paths test it for "5+".
                                    if(fMdeviceInfo.getModel().indexOf("I5")!=-1){
                                        int number=0;
                                        // Font library 2 uses the weighted count with a limit of
                                        // 198. For values 1 and 0 the result depends on the system
                                        // font below. Any other value sends nothing on this path.
                                        if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                            // Characters from 64 to 96 and from 128 upward count
                                            // 3, and all others count 1. The loop cuts the text
                                            // before the first character that pushes the total
                                            // past 198. Example: "Hi" totals 3 + 1 = 4 and is kept
                                            // whole. Seventy 'A's reach 198 after 66 characters,
                                            // the 67th brings the total to 201, so 66 are kept.
                                            for(int m=0;m<stringFacebook.length();m++){
                                                if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                    number+=3;
                                                }else{
                                                    number++;
                                                }

                                                if(number>198){
                                                    // substring(0, m) drops the character at m as well
                                                    // as everything after it, so the kept part never
                                                    // goes over the limit.
                                                    stringFacebook=stringFacebook.substring(0, m);
                                                    break;
                                                }
                                            }
                                            // The text is sent with the "facebook|" prefix through
                                            // writeWristBandFontLibrary, with 2 as the second
                                            // argument.
                                            WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "facebook|"+stringFacebook);
                                        }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                            // For "en" or "es" system fonts, compared ignoring
                                            // case, the same 3-and-1 weighting and the limit of
                                            // 198 apply as for font library 2.
                                            if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                for(int m=0;m<stringFacebook.length();m++){
                                                    if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                        number+=3;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>198){
                                                        stringFacebook=stringFacebook.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "facebook|"+stringFacebook);
                                            }else{
                                                // Other system fonts use weights of 2 and 1 with a
                                                // limit of 32, and the text goes without a prefix to
                                                // writeWristBandMoreTimeNew. Example: lowercase-only
                                                // text keeps 32 characters. Nineteen uppercase
                                                // letters reach 32 after 16, the 17th brings 34, so
                                                // 16 are kept.
                                                for(int m=0;m<stringFacebook.length();m++){
                                                    if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                        number+=2;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>32){
                                                        stringFacebook=stringFacebook.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringFacebook);
                                            }
                                        }
                                    }else{
                                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                                    }
                                }else{
                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                                }
                            }else{
                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Facebook");
                            }

                        }
                    }
                }else{
                    // While the band is disconnected, this label is sent for every Facebook
                    // notification that reaches the branch.
                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                }

            }else if(packageName.equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageSkype())||packageName.equalsIgnoreCase("com.skype.raider")){

                // This log runs before stringSkype is updated, so it shows the previous Skype
                // text, or "Skype" the first time.
                LogUtil.i("skype发过来的信息里面=====>："+stringSkype+"===="+stringSkype.length()+"==="+UserConfig.getInstance(mContext).getFont_lib());
                // Connection, ticker presence and the repeat check are combined here, so a
                // disconnected band gets nothing for Skype. Facebook and Twitter, by contrast,
                // send a label while disconnected.
                if(WristBandDevice.getInstance(mContext).isConnected()&&sbn.getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoSkype().equalsIgnoreCase(sbn.getNotification().tickerText.toString())){

                    stringSkype=sbn.getNotification().tickerText.toString();
                    UserConfig.getInstance(mContext).setInfoSkype(sbn.getNotification().tickerText.toString());
                    UserConfig.getInstance(mContext).save(mContext);
                    if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringSkype)<=0){
                        PushSoft pushSoft=new PushSoft();
                        DateUtil pushDateUtil=new DateUtil(new Date());
                        pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                        pushSoft.setYear(pushDateUtil.getYear());
                        pushSoft.setMonth(pushDateUtil.getMonth());
                        pushSoft.setDay(pushDateUtil.getDay());
                        pushSoft.setMessage(stringSkype);
                        softDao.insert(pushSoft);
                        softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                        // Without newAPI, the old-style alert with "Skype" is sent. With newAPI, a
                        // notification whose post time is not newer than skypeTime sends nothing,
                        // even though its text was already saved and recorded above.
                        if(ZeronerApplication.newAPI){
                            LogUtil.i("skype发过来的信息里面："+stringSkype+"===="+stringSkype.length()+"==="+UserConfig.getInstance(mContext).getFont_lib());
                            // skypeTime is advanced before the device checks. A later notification
                            // with the same post time is therefore not written, even if this one
                            // produced no output.
                            if(sbn.getPostTime()>skypeTime){
                                skypeTime=sbn.getPostTime();
                                if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                    fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                    // Truncation and sending follow the same font rules as the
                                    // Facebook branch, with the "skype|" prefix. Models without
                                    // "5+", and an empty device-info string, get the "Skype" label
                                    // instead.
                                    if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                        int number=0;
                                        if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                            for(int m=0;m<stringSkype.length();m++){
                                                if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                    number+=3;
                                                }else{
                                                    number++;
                                                }

                                                if(number>198){
                                                    stringSkype=stringSkype.substring(0, m);
                                                    break;
                                                }
                                            }
                                            WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "skype|"+stringSkype);
                                        }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                            if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                for(int m=0;m<stringSkype.length();m++){
                                                    if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                        number+=3;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>198){
                                                        stringSkype=stringSkype.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "skype|"+stringSkype);
                                            }else{
                                                for(int m=0;m<stringSkype.length();m++){
                                                    if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                        number+=2;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>32){
                                                        stringSkype=stringSkype.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringSkype);
                                            }
                                        }
                                    }else{
                                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Skype");
                                    }
                                }else{
                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Skype");
                                }
                            }
                        }else{
                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Skype");
                        }

                    }
                }

            }
            else if(packageName.equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageTwitter())){
                if(WristBandDevice.getInstance(mContext).isConnected()){
                    if(sbn.getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoTwitter().equalsIgnoreCase(sbn.getNotification().tickerText.toString())){

                        stringTwitter=sbn.getNotification().tickerText.toString();
                        UserConfig.getInstance(mContext).setInfoTwitter(sbn.getNotification().tickerText.toString());
                        UserConfig.getInstance(mContext).save(mContext);
                        if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringTwitter)<=0){
                            PushSoft pushSoft=new PushSoft();
                            DateUtil pushDateUtil=new DateUtil(new Date());
                            pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                            pushSoft.setYear(pushDateUtil.getYear());
                            pushSoft.setMonth(pushDateUtil.getMonth());
                            pushSoft.setDay(pushDateUtil.getDay());
                            pushSoft.setMessage(stringTwitter);
                            softDao.insert(pushSoft);
                            softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                            if(ZeronerApplication.newAPI){
                                // With newAPI, a post time not newer than twitterTime sends the
                                // old-style writeWristBandSmsAlert with "Twitter" instead of the
                                // message text.
                                if(sbn.getPostTime()>twitterTime){
                                    twitterTime=sbn.getPostTime();
                                    if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                        fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                        // Models containing "5+" get the "twitter|" text under the
                                        // same font rules as Facebook. Other models, and an empty
                                        // device-info string, get writeWristBandSmsAlertNew with
                                        // the "Twitter" label.
                                        if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                            int number=0;
                                            if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                                for(int m=0;m<stringTwitter.length();m++){
                                                    if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                        number+=3;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>198){
                                                        stringTwitter=stringTwitter.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "twitter|"+stringTwitter);
                                            }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                                if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                    for(int m=0;m<stringTwitter.length();m++){
                                                        if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                            number+=3;
                                                        }else{
                                                            number++;
                                                        }

                                                        if(number>198){
                                                            stringTwitter=stringTwitter.substring(0, m);
                                                            break;
                                                        }
                                                    }
                                                    WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "twitter|"+stringTwitter);
                                                }else{
                                                    for(int m=0;m<stringTwitter.length();m++){
                                                        if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                            number+=2;
                                                        }else{
                                                            number++;
                                                        }

                                                        if(number>32){
                                                            stringTwitter=stringTwitter.substring(0, m);
                                                            break;
                                                        }
                                                    }
                                                    WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringTwitter);
                                                }
                                            }
                                        }else{
                                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                                        }
                                    }else{
                                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                                    }
                                }else{
                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Twitter");
                                }

                            }
                        }
                    }
                }else{
                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                }

            }



            else if(packageName.equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageWhatsapp())){
                LogUtil.i("whatsapp发过来的信息里面：===================================");
                // This branch runs only while connected, and only for a ticker that differs,
                // ignoring case, from the stored WhatsApp text. Nothing is sent while
                // disconnected.
                if(WristBandDevice.getInstance(mContext).isConnected()&&sbn.getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoWhatsapp().equalsIgnoreCase(sbn.getNotification().tickerText.toString())){
                    // postTime is updated here but not compared. The post-time check exists only
                    // in updateCurrentNotifications.
                    postTime=sbn.getPostTime();
                    stringWhatsapp=sbn.getNotification().tickerText.toString();
                    UserConfig.getInstance(mContext).setInfoWhatsapp(stringWhatsapp);
                    UserConfig.getInstance(mContext).save(mContext);
                    PushSoft pushSoft=new PushSoft();
                    DateUtil pushDateUtil=new DateUtil(new Date());
                    pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                    pushSoft.setYear(pushDateUtil.getYear());
                    pushSoft.setMonth(pushDateUtil.getMonth());
                    pushSoft.setDay(pushDateUtil.getDay());
                    pushSoft.setMessage(stringWhatsapp);
                    softDao.insert(pushSoft);
                    softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                    if(ZeronerApplication.newAPI){
                        LogUtil.i("whatsapp发过来的信息里面："+stringWhatsapp+"===="+stringWhatsapp.length()+"==="+UserConfig.getInstance(mContext).getFont_lib());
                        if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                            fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                            if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                int number=0;
                                // Font library 2 uses the 3-and-1 weighting with a limit of 198
                                // and the "Whatsapp|" prefix.
                                if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                    for(int m=0;m<stringWhatsapp.length();m++){
                                        if(stringWhatsapp.charAt(m)>=64&&(stringWhatsapp.charAt(m)>=128||stringWhatsapp.charAt(m)<=96)){
                                            number+=3;
                                        }else{
                                            number++;
                                        }

                                        if(number>198){
                                            stringWhatsapp=stringWhatsapp.substring(0, m);
                                            break;
                                        }
                                    }
                                    WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "Whatsapp|"+stringWhatsapp);
                                }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                    LogUtil.i("info", "执行一执行");
                                    if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                        LogUtil.i("info", "执行二执行");
                                        // For "en" or "es", WhatsApp weighs characters from 64 to
                                        // 96 and from 128 upward as 2, not 3, still with a limit
                                        // of 198. Example: 100 uppercase letters reach 198 after
                                        // 99, the 100th brings 200, so 99 are kept.
                                        for(int m=0;m<stringWhatsapp.length();m++){
                                            if(stringWhatsapp.charAt(m)>=64&&(stringWhatsapp.charAt(m)>=128||stringWhatsapp.charAt(m)<=96)){
                                                number+=2;
                                            }else{
                                                number++;
                                            }

                                            if(number>198){
                                                stringWhatsapp=stringWhatsapp.substring(0, m);
                                                break;
                                            }
                                        }
                                        WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "Whatsapp|"+stringWhatsapp);
                                    }else{
                                        // Other system fonts send the full WhatsApp text to
                                        // writeWristBandMoreTimeNew without any truncation.
                                        WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringWhatsapp);
                                    }
                                }
                            }else{
                                // Models without "5+" get the "WhatsApp" label. So does an empty
                                // device-info string, in the branch below.
                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "WhatsApp");
                            }
                        }else{
                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "WhatsApp");
                        }
                    }else{
                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "WhatsApp");
                    }

                }
            }

        } catch (Exception e) {
            // Printing the stack trace is the only failure handling. The notification is dropped
            // and nothing is retried.
            e.printStackTrace();
        }


    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateCurrentNotifications() {
        // Runs once per handler message. Any exception, including from getActiveNotifications or
        // the forwarding steps, is logged and ends the loop for all remaining entries.
        try {
            StatusBarNotification[] activeNos = getActiveNotifications();
            // The null placeholder makes index 0 exist, so set(0, ...) replaces the snapshot on
            // each run instead of adding a second element.
            if (mCurrentNotifications.size() == 0) {
                mCurrentNotifications.add(null);
            }
            mCurrentNotifications.set(0, activeNos);
            // The count is taken from the same array, which keeps it in step with index 0 for
            // CancelNotificationReceiver.
            mCurrentNotificationsCounts = activeNos.length;

            // Reads back the array just stored. A zero-length array skips the loop entirely.
            StatusBarNotification[] notifications = mCurrentNotifications
                    .get(0);
            if (notifications.length != 0) {
                // Entries are handled in array order. They share stringSms, the stored UserConfig
                // texts and the post-time fields with storeNotification, so a text handled here
                // counts as a repeat when it is posted again, and the reverse. Ongoing
                // notifications are not filtered out here.
                for (int n = 0; n < notifications.length; n++) {
                    // Same SMS rules as in storeNotification, applied to each active entry.
                    if(UserConfig.getInstance(mContext).getApkPackage()!=null&&notifications[n].getPackageName().indexOf(UserConfig.getInstance(mContext).getApkPackage())>-1&&ZeronerApplication.smsAlert&&notifications[n].getNotification().tickerText!=null){
                        if(!stringSms.equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){
                            stringSms=notifications[n].getNotification().tickerText.toString();
                            showSms(notifications[n]);
                        }

                    }else if(ZeronerApplication.smsAlert&&UserConfig.getInstance(mContext).getApkPackage()!=null&&notifications[n].getNotification().tickerText!=null){
                        if(notifications[n].getPackageName().indexOf("sms")>-1||notifications[n].getPackageName().indexOf("SMS")>-1||notifications[n].getPackageName().indexOf("MMS")>-1||notifications[n].getPackageName().indexOf("mms")>-1){
                            if(!stringSms.equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){
                                stringSms=notifications[n].getNotification().tickerText.toString();
                                showSms(notifications[n]);
                            }
                        }
                        if(notifications[n].getPackageName().indexOf("com.android.contacts")>-1){
                            if(!stringSms.equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){
                                stringSms=notifications[n].getNotification().tickerText.toString();
                                showSms(notifications[n]);
                            }
                        }
                        //华为短信
                        if(notifications[n].getPackageName().indexOf("com.huawei.message")>-1){
                            if(!stringSms.equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){
                                stringSms=notifications[n].getNotification().tickerText.toString();
                                showSms(notifications[n]);
                            }
                        }
                    }

                    // Facebook handling matches storeNotification: a label is sent while
                    // disconnected, the model test uses "I5", and the text is saved to UserConfig
                    // before the DAO check.
                    if(notifications[n].getPackageName().equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageFacebook())){
                        if(WristBandDevice.getInstance(mContext).isConnected()){
                            if(notifications[n].getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoFacebook().equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){
                                stringFacebook=notifications[n].getNotification().tickerText.toString();
                                UserConfig.getInstance(mContext).setInfoFacebook(notifications[n].getNotification().tickerText.toString());
                                UserConfig.getInstance(mContext).save(mContext);
                                if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringFacebook)<=0){
                                    PushSoft pushSoft=new PushSoft();
                                    DateUtil pushDateUtil=new DateUtil(new Date());
                                    pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                                    pushSoft.setYear(pushDateUtil.getYear());
                                    pushSoft.setMonth(pushDateUtil.getMonth());
                                    pushSoft.setDay(pushDateUtil.getDay());
                                    pushSoft.setMessage(stringFacebook);
                                    softDao.insert(pushSoft);
                                    softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());

                                    if(ZeronerApplication.newAPI){
                                        LogUtil.i("facebook发过来的信息里面："+stringFacebook+"===="+stringFacebook.length());
                                        if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                            fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                            if(fMdeviceInfo.getModel().indexOf("I5")!=-1){
                                                int number=0;
                                                if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                                    for(int m=0;m<stringFacebook.length();m++){
                                                        if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                            number+=3;
                                                        }else{
                                                            number++;
                                                        }

                                                        if(number>198){
                                                            stringFacebook=stringFacebook.substring(0, m);
                                                            break;
                                                        }
                                                    }
                                                    WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "facebook|"+stringFacebook);
                                                }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                                    if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                        for(int m=0;m<stringFacebook.length();m++){
                                                            if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                                number+=3;
                                                            }else{
                                                                number++;
                                                            }

                                                            if(number>198){
                                                                stringFacebook=stringFacebook.substring(0, m);
                                                                break;
                                                            }
                                                        }
                                                        WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "facebook|"+stringFacebook);
                                                    }else{
                                                        for(int m=0;m<stringFacebook.length();m++){
                                                            if(stringFacebook.charAt(m)>=64&&(stringFacebook.charAt(m)>=128||stringFacebook.charAt(m)<=96)){
                                                                number+=2;
                                                            }else{
                                                                number++;
                                                            }

                                                            if(number>32){
                                                                stringFacebook=stringFacebook.substring(0, m);
                                                                break;
                                                            }
                                                        }
                                                        WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringFacebook);
                                                    }
                                                }
                                            }else{
                                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                                            }
                                        }else{
                                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                                        }
                                    }else{
                                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Facebook");
                                    }

                                }
                            }
                        }else{
                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Facebook");
                        }

                    }else if(notifications[n].getPackageName().equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageSkype())){
                        if(WristBandDevice.getInstance(mContext).isConnected()&&notifications[n].getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoSkype().equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){

                            stringSkype=notifications[n].getNotification().tickerText.toString();
                            UserConfig.getInstance(mContext).setInfoSkype(notifications[n].getNotification().tickerText.toString());
                            UserConfig.getInstance(mContext).save(mContext);
                            if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringSkype)<=0){
                                PushSoft pushSoft=new PushSoft();
                                DateUtil pushDateUtil=new DateUtil(new Date());
                                pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                                pushSoft.setYear(pushDateUtil.getYear());
                                pushSoft.setMonth(pushDateUtil.getMonth());
                                pushSoft.setDay(pushDateUtil.getDay());
                                pushSoft.setMessage(stringSkype);
                                softDao.insert(pushSoft);
                                softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                                if(ZeronerApplication.newAPI){
                                    LogUtil.i("skype发过来的信息里面："+stringSkype+"===="+stringSkype.length()+"==="+UserConfig.getInstance(mContext).getFont_lib());
                                    // Same post-time rule as in storeNotification: the entry's
                                    // post time must exceed skypeTime, and an older or equal entry
                                    // sends nothing under newAPI.
                                    if(notifications[n].getPostTime()>skypeTime){
                                        skypeTime=notifications[n].getPostTime();
                                        if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                            fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                            if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                                int number=0;
                                                if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                                    for(int m=0;m<stringSkype.length();m++){
                                                        if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                            number+=3;
                                                        }else{
                                                            number++;
                                                        }

                                                        if(number>198){
                                                            stringSkype=stringSkype.substring(0, m);
                                                            break;
                                                        }
                                                    }
                                                    WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "skype|"+stringSkype);
                                                }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                                    if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                        for(int m=0;m<stringSkype.length();m++){
                                                            if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                                number+=3;
                                                            }else{
                                                                number++;
                                                            }

                                                            if(number>198){
                                                                stringSkype=stringSkype.substring(0, m);
                                                                break;
                                                            }
                                                        }
                                                        WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "skype|"+stringSkype);
                                                    }else{
                                                        for(int m=0;m<stringSkype.length();m++){
                                                            if(stringSkype.charAt(m)>=64&&(stringSkype.charAt(m)>=128||stringSkype.charAt(m)<=96)){
                                                                number+=2;
                                                            }else{
                                                                number++;
                                                            }

                                                            if(number>32){
                                                                stringSkype=stringSkype.substring(0, m);
                                                                break;
                                                            }
                                                        }
                                                        WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringSkype);
                                                    }
                                                }
                                            }else{
                                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Skype");
                                            }
                                        }else{
                                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Skype");
                                        }
                                    }
                                }else{
                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Skype");
                                }

                            }
                        }

                    }else if(notifications[n].getPackageName().equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageTwitter())){
                        if(WristBandDevice.getInstance(mContext).isConnected()){
                            if(notifications[n].getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoTwitter().equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())){

                                stringTwitter=notifications[n].getNotification().tickerText.toString();
                                UserConfig.getInstance(mContext).setInfoTwitter(notifications[n].getNotification().tickerText.toString());
                                UserConfig.getInstance(mContext).save(mContext);
                                if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringTwitter)<=0){
                                    PushSoft pushSoft=new PushSoft();
                                    DateUtil pushDateUtil=new DateUtil(new Date());
                                    pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                                    pushSoft.setYear(pushDateUtil.getYear());
                                    pushSoft.setMonth(pushDateUtil.getMonth());
                                    pushSoft.setDay(pushDateUtil.getDay());
                                    pushSoft.setMessage(stringTwitter);
                                    softDao.insert(pushSoft);
                                    softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                                    if(ZeronerApplication.newAPI){
                                        if(notifications[n].getPostTime()>twitterTime){
                                            twitterTime=notifications[n].getPostTime();
                                            if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                                fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                                if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                                    int number=0;
                                                    if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                                        for(int m=0;m<stringTwitter.length();m++){
                                                            if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                                number+=3;
                                                            }else{
                                                                number++;
                                                            }

                                                            if(number>198){
                                                                stringTwitter=stringTwitter.substring(0, m);
                                                                break;
                                                            }
                                                        }
                                                        WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "twitter|"+stringTwitter);
                                                    }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                                        if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                            for(int m=0;m<stringTwitter.length();m++){
                                                                if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                                    number+=3;
                                                                }else{
                                                                    number++;
                                                                }

                                                                if(number>198){
                                                                    stringTwitter=stringTwitter.substring(0, m);
                                                                    break;
                                                                }
                                                            }
                                                            WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "twitter|"+stringTwitter);
                                                        }else{
                                                            for(int m=0;m<stringTwitter.length();m++){
                                                                if(stringTwitter.charAt(m)>=64&&(stringTwitter.charAt(m)>=128||stringTwitter.charAt(m)<=96)){
                                                                    number+=2;
                                                                }else{
                                                                    number++;
                                                                }

                                                                if(number>32){
                                                                    stringTwitter=stringTwitter.substring(0, m);
                                                                    break;
                                                                }
                                                            }
                                                            WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringTwitter);
                                                        }
                                                    }
                                                }else{
                                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                                                }
                                            }else{
                                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                                            }
                                        }else{
                                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "Twitter");
                                        }

                                    }
                                }
                            }
                        }else{
                            WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "Twitter");
                        }

                    }else if(notifications[n].getPackageName().equalsIgnoreCase(UserConfig.getInstance(mContext).getMessageWhatsapp())&&WristBandDevice.getInstance(mContext).isConnected()&&notifications[n].getNotification().tickerText!=null&&!UserConfig.getInstance(mContext).getInfoWhatsapp().equalsIgnoreCase(notifications[n].getNotification().tickerText.toString())&&notifications[n].getPostTime()>postTime){
                        // postTime advances before the UserConfig save and the DAO check, so an
                        // entry that is then found already recorded still moves it forward.
                        postTime=notifications[n].getPostTime();
                        stringWhatsapp=notifications[n].getNotification().tickerText.toString();
                        UserConfig.getInstance(mContext).setInfoWhatsapp(stringWhatsapp);
                        UserConfig.getInstance(mContext).save(mContext);
                        if(softDao.queryMessagePush(UserConfig.getInstance(mContext).getNewUID()+"", stringWhatsapp)<=0){
                            PushSoft pushSoft=new PushSoft();
                            DateUtil pushDateUtil=new DateUtil(new Date());
                            pushSoft.setUid(UserConfig.getInstance(mContext).getNewUID()+"");
                            pushSoft.setYear(pushDateUtil.getYear());
                            pushSoft.setMonth(pushDateUtil.getMonth());
                            pushSoft.setDay(pushDateUtil.getDay());
                            pushSoft.setMessage(stringWhatsapp);
                            softDao.insert(pushSoft);
                            softDao.deleteDatabyDate(UserConfig.getInstance(mContext).getNewUID()+"", pushDateUtil.getYear(),pushDateUtil.getMonth(), pushDateUtil.getDay());
                            if(ZeronerApplication.newAPI){
                                LogUtil.i("whatsapp发过来的信息里面："+stringWhatsapp+"===="+stringWhatsapp.length()+"==="+UserConfig.getInstance(mContext).getFont_lib());
                                if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                                    fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                                    if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                                        int number=0;
                                        if(UserConfig.getInstance(mContext).getFont_lib()==2){
                                            for(int m=0;m<stringWhatsapp.length();m++){
                                                if(stringWhatsapp.charAt(m)>=64&&(stringWhatsapp.charAt(m)>=128||stringWhatsapp.charAt(m)<=96)){
                                                    number+=3;
                                                }else{
                                                    number++;
                                                }

                                                if(number>198){
                                                    stringWhatsapp=stringWhatsapp.substring(0, m);
                                                    break;
                                                }
                                            }
                                            WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "Whatsapp|"+stringWhatsapp);
                                        }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                                            LogUtil.i("info", "执行一执行");
                                            if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                                LogUtil.i("info", "执行二执行");
                                                for(int m=0;m<stringWhatsapp.length();m++){
                                                    if(stringWhatsapp.charAt(m)>=64&&(stringWhatsapp.charAt(m)>=128||stringWhatsapp.charAt(m)<=96)){
                                                        // Same 2-and-1 weighting for "en" and "es" fonts as
                                                        // in storeNotification, with the limit of 198.
                                                        number+=2;
                                                    }else{
                                                        number++;
                                                    }

                                                    if(number>198){
                                                        stringWhatsapp=stringWhatsapp.substring(0, m);
                                                        break;
                                                    }
                                                }
                                                WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "Whatsapp|"+stringWhatsapp);
                                            }else{
                                                WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, stringWhatsapp);
                                            }
                                        }
                                    }else{
                                        WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "WhatsApp");
                                    }
                                }else{
                                    WristBandDevice.getInstance(mContext).writeWristBandSmsAlertNew(mContext, "WhatsApp");
                                }
                            }else{
                                WristBandDevice.getInstance(mContext).writeWristBandSmsAlert(mContext, "WhatsApp");
                            }
                        }
                    }
            }}

        } catch (Exception e) {
            // Catches whatever the snapshot or the loop throws. The logged message is fixed, so
            // the stack trace is the only detail recorded.
            LogUtil.e("Should not be here!!");
            e.printStackTrace();
        }
    }


    /**
     * json 转FMdeviceInfo
     * @param json
     * @return
     */
    private FMdeviceInfo jsonToFMdeviceInfo(String json){
        // Parses the stored device-info JSON with a new Gson instance on each call. A parse
        // failure throws, and the caller's catch block handles it. Callers call getModel() on the
        // result right away.
        return new Gson().fromJson(json, FMdeviceInfo.class);
    }
    /**
     * 去除字符串中所有指定的字符
     * @param resource
     * @param target
     * @return
     */
    public String remove(String resource, char target) {
        // Returns resource with every occurrence of target removed, keeping the order of the
        // remaining characters. Example: remove("a-b-c", '-') gives "abc", and an empty resource
        // gives "". A null resource throws NullPointerException at length().
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < resource.length(); i++) {
            char current = resource.charAt(i);
            if (current != target) {
                buffer.append(current);
            }
        }
        return buffer.toString();
    }

    /**
     * Created while the service object is constructed, so it uses the Looper of the thread
     * creating the service. Messages run on that thread one at a time.
     */
    private Handler mMonitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only EVENT_UPDATE_CURRENT_NOS triggers work. Any other message code is ignored.
            switch (msg.what) {
                case EVENT_UPDATE_CURRENT_NOS:

                    updateCurrentNotifications();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 短信显示
     * @param notification
     */
    private void showSms(StatusBarNotification notification) {
        // When smsFlag is 1, nothing is sent. Otherwise smsFlag is set to 2 right away, even if
        // the band turns out to be disconnected below.
        if(ZeronerApplication.smsFlag==1){
            return;
        }
        ZeronerApplication.smsFlag=2;
        // Callers check that tickerText is non-null before calling, since it is dereferenced here
        // without a check.
        String displayName=notification.getNotification().tickerText.toString().trim();
        LogUtil.i("info"+displayName);
        // split drops trailing empty strings, so a ticker made only of colons, such as ":", gives
        // an empty array and takes the else branch below. Text without a colon gives one element
        // holding the whole text. Example: "+86123: hi" gives "+86123" and " hi".
        String[] name=displayName.split(":");
        String number=null;
        if(name!=null&&name.length!=0){
            // When DevicesInfo is empty, number is the part before the first ':'.
            number=name[0].trim();
            // With device info present, "5+" models use the whole trimmed ticker, while other
            // models keep only the part before the first colon.
            if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                if(fMdeviceInfo.getModel().indexOf("5+")!=-1){
                    // Example: for "+86123: hi" the number becomes "+86123: hi" here, and "123:
                    // hi" after the prefix check below.
                    number=displayName.trim();
                }else{
                    number=name[0].trim();
                }
            }
        }else{
            // Only an all-colon ticker reaches this branch. It then uses the trimmed ticker
            // unchanged, and no prefix is stripped.
            number=displayName.trim();
        }

        // The first three chars are dropped when number starts with "+86". Example: "+86123"
        // becomes "123".
        if(name!=null&&name.length!=0&&number.startsWith("+86")){
            number=number.substring(3,number.length());
        }

        // allEng stays true only if every character is below 128. It only picks the cut length for
        // non-"5+" models and for the old API.
        boolean allEng=true;
        for(int j=0;j<number.length();j++){
            if(number.charAt(j)>=128){
                allEng=false;
            }
        }

        // Nothing is sent while the band is disconnected. With newAPI, nothing is sent either when
        // the device-info string is empty.
        if(WristBandDevice.getInstance(this).isConnected()){
            if(ZeronerApplication.newAPI){
                if(!TextUtils.isEmpty(UserConfig.getInstance(mContext).getDevicesInfo())){
                    fMdeviceInfo=jsonToFMdeviceInfo(UserConfig.getInstance(mContext).getDevicesInfo());
                    if(fMdeviceInfo.getModel().indexOf("5+")!=-1){

                        int number2=0;
                        // For SMS, font library 2 and the "en"/"es" fonts both weigh characters
                        // from 64 to 96 and from 128 upward as 2 and all others as 1. The limit is
                        // 198 and the prefix is "sms|". Example: "123" totals 3 and is sent as
                        // "sms|123".
                        if(UserConfig.getInstance(mContext).getFont_lib()==2){
                            for(int m=0;m<number.length();m++){
                                if(number.charAt(m)>=64&&(number.charAt(m)>=128||number.charAt(m)<=96)){
                                    number2+=2;
                                }else{
                                    number2++;
                                }

                                if(number2>198){
                                    number=number.substring(0, m);
                                    break;
                                }
                            }
                            WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "sms|"+number.trim());
                        }else if(UserConfig.getInstance(mContext).getFont_lib()==1||UserConfig.getInstance(mContext).getFont_lib()==0){
                            if(UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("en")||UserConfig.getInstance(mContext).getSysFont().equalsIgnoreCase("es")){
                                for(int m=0;m<number.length();m++){
                                    if(number.charAt(m)>=64&&(number.charAt(m)>=128||number.charAt(m)<=96)){
                                        number2+=2;
                                    }else{
                                        number2++;
                                    }

                                    if(number2>198){
                                        number=number.substring(0, m);
                                        break;
                                    }
                                }

                                LogUtil.i(number+"测试信息");
                                WristBandDevice.getInstance(mContext).writeWristBandFontLibrary(mContext, 2, "sms|"+number.trim());
                            }else{
                                // Other system fonts send the trimmed number text uncut.
                                WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, number.trim());
                            }
                        }else{
                            // Font library values other than 0, 1 and 2 also send the uncut text
                            // with writeWristBandMoreTimeNew, unlike the app branches, which send
                            // nothing for them.
                            WristBandDevice.getInstance(mContext).writeWristBandMoreTimeNew(mContext, 2, number.trim());
                        }
                    }else{
                        // Models without "5+" get at most 11 characters when every character is
                        // below 128, and at most 6 otherwise; the result is trimmed after the cut.
                        // Example: "123456789012" sends "12345678901".
                        if(allEng){
                            if(number.length()>=11){
                                WristBandDevice.getInstance(this).writeWristBandSmsAlertNew(this, number.substring(0, 11).trim());
                            }else{
                                WristBandDevice.getInstance(this).writeWristBandSmsAlertNew(this, number.substring(0, number.length()).trim());
                            }
                        }else{
                            if(number.length()>=6){
                                WristBandDevice.getInstance(this).writeWristBandSmsAlertNew(this, number.substring(0, 6).trim());
                            }else{
                                WristBandDevice.getInstance(this).writeWristBandSmsAlertNew(this, number.substring(0, number.length()).trim());
                            }
                        }
                    }
                }
            }else{
                // Without newAPI, the same 11-or-6 cut is applied and the result is sent with
                // writeWristBandSmsAlert, whatever the stored model.
                if(allEng){
                    if(number.length()>=11){
                        WristBandDevice.getInstance(this).writeWristBandSmsAlert(this, number.substring(0, 11).trim());
                    }else{
                        WristBandDevice.getInstance(this).writeWristBandSmsAlert(this, number.substring(0, number.length()).trim());
                    }
                }else{
                    if(number.length()>=6){
                        WristBandDevice.getInstance(this).writeWristBandSmsAlert(this, number.substring(0, 6).trim());
                    }else{
                        WristBandDevice.getInstance(this).writeWristBandSmsAlert(this, number.substring(0, number.length()).trim());
                    }
                }
            }
        }
    }

    /**
     * Returns the array stored at index 0, or null before updateCurrentNotifications has run. The
     * caller receives that same array, so writes to it change the stored snapshot.
     */
    public static StatusBarNotification[] getCurrentNotifications() {
        StatusBarNotification[] notifications;
        if (mCurrentNotifications.size() == 0) {
            LogUtil.i("mCurrentNotifications size is ZERO!!");
            notifications = null;
        } else {
            notifications = mCurrentNotifications.get(0);
        }
        return notifications;
    }

    /**
     * An inner class, so its onReceive can call the service's cancelNotification and
     * cancelAllNotifications.
     */
    class CancelNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored.
            if (intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals(ACTION_NLS_CONTROL)) {
                String command = intent.getStringExtra("command");
                // TextUtils.equals accepts a null command, which matches neither option and does
                // nothing.
                if (TextUtils.equals(command, "cancel_last")) {
                    // The count check keeps the index below at 0 or more. Example: a count of 3
                    // cancels the element at index 2, using its package, tag and id.
                    if (mCurrentNotifications != null
                            && mCurrentNotificationsCounts >= 1) {
                        StatusBarNotification last = getCurrentNotifications()[mCurrentNotificationsCounts - 1];
                        cancelNotification(last.getPackageName(), last.getTag(),
                                last.getId());
                    }
                } else if (TextUtils.equals(command, "cancel_all")) {
                    // Asks the system to dismiss all notifications this listener may cancel. This
                    // is not limited to the entries in the snapshot.
                    cancelAllNotifications();
                }
            }

        }
    }

}
