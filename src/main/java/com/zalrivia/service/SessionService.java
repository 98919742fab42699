/*
 * Shows an ongoing notification with the elapsed time of the current session. start() and stop()
 * send the service a command extra. A start command loads the session whose id Prefs holds, shows
 * a foreground notification with an End Session action that opens BrowerActivity when tapped, and
 * redraws the elapsed time every second. A stop command, including the one sent by the
 * notification action, clears the current session, stops the updates, removes the notification and
 * posts a SessionUpdatedEvent.
 */
package com.zalrivia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.zalrivia.R;
import com.zalrivia.activity.BrowerActivity;
import com.zalrivia.bus.Bus;
import com.zalrivia.database.Session;
import com.zalrivia.preferences.Prefs;

/**
 * Helper service to provide the Notifications of the running state of sessions
 */
public class SessionService extends Service {
    /**
     * The command extra chooses the branch in parseIntent.
     */
    public static final String EXTRA_COMMAND = "extra_command";
    public static final int COMMAND_SESSION_START = 0;
    public static final int COMMAND_SESSION_STOP = 1;

    private static final int NOTIFICATION_ID = 79832;

    private Handler mHandler;
    private NotificationCompat.Builder mNotification;
    NotificationManagerCompat mManager;

    private Session mSession;

    public SessionService() {
    }

    private Runnable notificationUpdater = new Runnable() {
        @Override
        public void run() {
            // Converts elapsed milliseconds to whole seconds. For example, 125 s shows as 02:05,
            // and 3725 s shows as 1:02:05 because it is at least 3600.
            long duration = (System.currentTimeMillis() - mSession.startTime) / 1000;
            if(duration < 3600) {
                mNotification.setContentText(String.format("%02d:%02d", duration / 60, duration % 60));
            } else {
                mNotification.setContentText(String.format("%d:%02d:%02d", duration / 60 / 60, duration / 60 % 60    , duration % 60));
            }
            mManager.notify(NOTIFICATION_ID, mNotification.build());
            // Reposts itself every second until the handler's callbacks are removed.
            mHandler.postDelayed(this, 1000);

        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, SessionService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_SESSION_START);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, SessionService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_SESSION_STOP);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created on the first command, so updates run on the thread that calls onStartCommand.
        if(mHandler == null) {
            mHandler = new Handler();
        }

        if(mManager == null) {
            mManager = NotificationManagerCompat.from(this);
        }

        // The default sticky return can bring the service back with a null intent, and that case
        // is skipped.
        if(intent != null) {
            parseIntent(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void parseIntent(Intent intent) {
        // The -1 default matches no case, so an intent without the extra does nothing.
        int command = intent.getIntExtra(EXTRA_COMMAND, -1);

        switch (command) {
            case COMMAND_SESSION_START:
                Log.i("SessionService", "Current Session: " + Prefs.getCurrentSessionId());
                mSession = Session.findById(Session.class, Prefs.getCurrentSessionId());
                // If no current session is found, nothing is shown and the service is left running
                // without a notification; an update loop from an earlier start is stopped.
                if(mSession == null) {
                    Log.i("SessionService", "Current Session is NULL");
                    mHandler.removeCallbacksAndMessages(null);
                    stopForeground(true);
                    return;
                }

                mNotification = new NotificationCompat.Builder(this);
                mNotification.setContentTitle("Session #" + mSession.getId());
                mNotification.setContentText("--:--");

                Intent stopIntent = new Intent(this, SessionService.class);
                stopIntent.putExtra(EXTRA_COMMAND, COMMAND_SESSION_STOP);
                // The End Session action sends COMMAND_SESSION_STOP back to this service.
                mNotification.addAction(R.drawable.ic_action_clear, "End Session", PendingIntent.getService(this, 0, stopIntent, 0));

                // Below API 21 the launcher icon is used as both the small and large icon; API 21
                // and later use a separate notification icon and a color.
                if(Build.VERSION.SDK_INT < 21) {
                    mNotification.setSmallIcon(R.drawable.ic_launcher);
                    mNotification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                } else {
                    mNotification.setColor(0xffed1c24);
                    mNotification.setSmallIcon(R.drawable.ic_notification);
                }

                Intent openIntent = new Intent(this, BrowerActivity.class);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mNotification.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, 0));

                // Shows the notification in the foreground before the first time update.
                startForeground(NOTIFICATION_ID, mNotification.build());

                // Clearing pending updates before calling the updater directly keeps a single
                // update loop when start is sent again.
                mHandler.removeCallbacksAndMessages(null);
                notificationUpdater.run();

                break;
            case COMMAND_SESSION_STOP:
                // Clears the stored current session, so a later start finds no session until a new
                // one is set.
                Prefs.setCurrentSession(null);
                mHandler.removeCallbacksAndMessages(null);
                stopForeground(true);
                Bus.post(new SessionUpdatedEvent());
                break;
        }
    }

    /**
     * Carries no data; subscribers re-read whatever state they need.
     */
    public class SessionUpdatedEvent {

    }
}
