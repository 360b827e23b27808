/*
 * Short-lived service that keeps one notification showing the boost state and turns notification
 * taps into on/off toggles. Each start command reads the boost saved under "boost" in "VATSpkPro".
 * START saves 100, STOP saves 0 and INIT only reports the saved value; each then posts the
 * notification. The service then starts VolumeBoosterService and stops itself. START and STOP also
 * call the static notificationUpdate callback when MainActivity has set it, and the on/off state
 * and text are static, so they carry over between service instances.
 */
package boost.increase.volume;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotificationService extends Service {

    @Override
    public void onCreate()
    {
        mySettings = getSharedPreferences("VATSpkPro", MODE_PRIVATE);
    }

    public static final String ACTION_START = "action_start";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_INIT = "action_init";
    /**
     * True while boost is on; chooses whether the notification's action sends STOP or START.
     */
    private static boolean serviceOn = false;
    /**
     * Set by MainActivity while it is resumed and null otherwise, so it is checked before each
     * call.
     */
    public static NotificationUpdate notificationUpdate = null;
    private SharedPreferences mySettings = null;
    private static String notifyText = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void saveBoost(int b)
    {
        SharedPreferences.Editor editor = mySettings.edit();
        editor.putInt("boost", b);
        editor.commit();        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which a sticky restart can deliver, skips all work and just stops the
        // service.
        if (intent != null) {

            String action = intent.getAction();

            if (action != null) {

                int boost = mySettings.getInt("boost", 0);

                if (action.equalsIgnoreCase(ACTION_START))
                {
                    serviceOn = true;
                    saveBoost(100);

                    notifyText = "Boost: 100%";
                    sendNotification();
                    if(null != notificationUpdate) notificationUpdate.onNotificationUpdate();

                }else if (action.equalsIgnoreCase(ACTION_STOP))
                {
                    serviceOn = false;
                    saveBoost(0);

                    notifyText = "Boost: OFF";
                    sendNotification();
                    if(null != notificationUpdate) notificationUpdate.onNotificationUpdate();

                }else if (action.equalsIgnoreCase(ACTION_INIT))
                {
                    // INIT keeps the saved value: boost 40 marks the service on and shows "Boost:
                    // 40%", while boost 0 shows "Boost: OFF".
                    serviceOn = boost > 0;

                    notifyText = "Boost: " + ((boost > 0)?(boost+"%"):"OFF");
                    sendNotification();
                }
            }
            // Runs for any non-null intent, even one with an unknown or missing action.
            Intent service = new Intent(this, VolumeBoosterService.class);
            startService(service);
        }
        // Stopping right after each command keeps this service alive only while it handles the
        // command; the posted notification stays after it stops.
        stopSelf();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @SuppressLint("InlinedApi") private void sendNotification() {
        Intent intent = new Intent(this, NotificationService.class);
        // The action targets the opposite state, so each tap toggles: while on, tapping sends
        // STOP.
        intent.setAction(serviceOn?ACTION_STOP:ACTION_START);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);

        NotificationCompat.Action action;
        if(serviceOn) action = new NotificationCompat.Action(R.drawable.watch_on, "ON", pi);
        else action = new NotificationCompat.Action(R.drawable.watch_off, "OFF", pi);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(action);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bgr);

        NotificationCompat.Builder builder = 
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(bm)
                .setContentTitle("Volume Amplifier Booster")
                .setContentText(notifyText)
                .extend(wearableExtender.setBackground(bg))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText)) 
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        // The wearable extender carries its own labelled action; this unlabelled action on the
        // builder uses the same pending intent.
        if (serviceOn) builder.addAction(R.drawable.on , "", pi);
        else builder.addAction(R.drawable.off , "", pi);

        Intent resultIntent = new Intent(this, StartActivity.class);
        // Tapping the notification body opens StartActivity in a fresh task, clearing any existing
        // one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A fixed id makes every notify replace the previous notification instead of adding
        // another.
        final int NOTIFICATION_ID = 710927;
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Entry point for callers; the action picks the branch in onStartCommand.
     */
    public static void start(Context context, String action)
    {
        Intent service = new Intent(context, NotificationService.class);
        service.setAction(action);
        context.startService(service);
    }

    public interface NotificationUpdate
    {
        public void onNotificationUpdate();
    }
}
