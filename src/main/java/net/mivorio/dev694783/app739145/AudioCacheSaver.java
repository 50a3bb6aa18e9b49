/*
 * Runs save requests one at a time on a worker thread, which is why the cache map synchronizes its
 * access. Each request names a cache file, and the map registered under that name is written to
 * the file of the same name. The outcome is reported as a local broadcast that copies the
 * request's extras. enterForeground is shared with the updater so both services show a
 * notification while they run.
 */
package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered with AudioCacheService under the FILENAME extra to the file of
 * that name. It broadcasts SAVED or ERROR, each carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * One notification channel is shared by the saver and the updater.
     */
    static final String CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so a cache service enters the foreground as it is
     * created, with a notification on the audio cache channel.
     */
    static void enterForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions show the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL)
                .setContentTitle(service.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, such as the file name, ride along so a receiver can tell which
        // save the result belongs to.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this, R.id.cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no map registered under the name, nothing is written and ERROR is broadcast.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                // The return skips the ERROR broadcast below, which is reached only when there is
                // no map or the write threw.
                broadcast(this, "net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.SAVED", intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.ERROR", intent);
    }
}
