/*
 * Stand-in for the floating-window library (wei.mark.standout), which no registry here serves.
 * Written from what Call Notes calls and overrides, not from the library: a Service that keeps
 * floating windows by id, shows them over other apps through the WindowManager, hides them to a
 * notification and closes them.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

    public static final int DEFAULT_ID = 0;
    static final String ACTION_SHOW = "SHOW", ACTION_HIDE = "HIDE", ACTION_CLOSE_ALL = "CLOSE_ALL";
    static final String HIDDEN_TAG = "hidden";
    static final int PERSISTENT_NOTIFICATION_ID = 1;

    /** Every window that exists, shown or hidden. */
    final Map<Integer, Window> windows = new HashMap<>();
    WindowManager windowManager;
    NotificationManager notificationManager;

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_HIDE).putExtra("id", id));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id);
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    /** Inflates the window's content into frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public abstract String getTitle(int id);

    public abstract int getFlags(int id);

    public abstract String getPersistentNotificationTitle(int id);

    public abstract String getPersistentNotificationMessage(int id);

    public abstract int getHiddenIcon();

    public abstract String getHiddenNotificationTitle(int id);

    public abstract String getHiddenNotificationMessage(int id);

    /** Sent when the hidden window's notification is tapped. */
    public abstract Intent getHiddenNotificationIntent(int id);

    public abstract Animation getHideAnimation(int id);

    public abstract List<DropDownListItem> getDropDownItems(int id);

    public Animation getShowAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    }

    public boolean isExistingId(int id) {
        return windows.containsKey(id);
    }

    /** dp to pixels on this screen. */
    public int getDPfromPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        int id = intent == null ? DEFAULT_ID : intent.getIntExtra("id", DEFAULT_ID);
        if (ACTION_SHOW.equals(action))
            show(id);
        else if (ACTION_HIDE.equals(action))
            hide(id);
        else if (ACTION_CLOSE_ALL.equals(action))
            for (int each : new ArrayList<>(windows.keySet()))
                close(each);
        if (windows.isEmpty())
            stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Shows a new window, or puts a hidden one back as it was.
     */
    public void show(int id) {
        Animation animation = getShowAnimation(id);
        Window window = windows.get(id);
        if (window == null) {
            window = new Window(this, id);
            windows.put(id, window);
            startForeground(PERSISTENT_NOTIFICATION_ID, new Notification.Builder(this)
                    .setSmallIcon(getAppIcon())
                    .setContentTitle(getPersistentNotificationTitle(id))
                    .setContentText(getPersistentNotificationMessage(id))
                    .build());
        } else if (window.shown)
            return;
        window.shown = true;
        notificationManager.cancel(HIDDEN_TAG, id);
        if (!window.attached) {
            windowManager.addView(window, window.params);
            window.attached = true;
        }
        if (animation != null)
            window.getChildAt(0).startAnimation(animation);
    }

    /**
     * Animates the window out and takes it off the screen, keeping it for a later show, and posts
     * a notification whose tap sends getHiddenNotificationIntent(id).
     */
    public void hide(final int id) {
        final Window window = windows.get(id);
        if (window == null || !window.shown)
            return;
        window.shown = false;
        Runnable remove = new Runnable() {
            public void run() {
                if (!window.shown)
                    removeView(window);
            }
        };
        Animation animation = getHideAnimation(id);
        if (animation != null) {
            window.getChildAt(0).startAnimation(animation);
            window.postDelayed(remove, animation.getDuration());
        } else
            remove.run();

        PendingIntent tap = PendingIntent.getService(this, id, getHiddenNotificationIntent(id),
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(HIDDEN_TAG, id, new Notification.Builder(this)
                .setSmallIcon(getHiddenIcon())
                .setContentTitle(getHiddenNotificationTitle(id))
                .setContentText(getHiddenNotificationMessage(id))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /** The Close button and closeAll come here; the app may save first. */
    public void close(int id) {
        closeWithoutSave(id);
    }

    /** Removes the window for good; with none left the service stops. */
    public void closeWithoutSave(int id) {
        Window window = windows.remove(id);
        if (window == null)
            return;
        window.shown = false;
        removeView(window);
        notificationManager.cancel(HIDDEN_TAG, id);
        if (windows.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    void removeView(Window window) {
        if (window.attached) {
            windowManager.removeView(window);
            window.attached = false;
        }
    }

    public void updateViewLayout(Window window) {
        if (window.attached)
            windowManager.updateViewLayout(window, window.params);
    }

    /**
     * Size and place of a window; Integer.MIN_VALUE for x or y centres it on that axis.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
            super(Math.max(w, minWidth), Math.max(h, minHeight),
                    Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos == Integer.MIN_VALUE ? (metrics.widthPixels - width) / 2 : xpos;
            y = ypos == Integer.MIN_VALUE ? (metrics.heightPixels - height) / 2 : ypos;
        }
    }

    /** One row of the window's menu: an icon, its text and what a tap runs. */
    public class DropDownListItem {
        public final int icon;
        public final String description;
        public final Runnable action;

        public DropDownListItem(int icon, String description, Runnable action) {
            this.icon = icon;
            this.description = description;
            this.action = action;
        }
    }
}
