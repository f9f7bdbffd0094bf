/*
 * Watches window-state changes as an accessibility service and changes the system screen-off
 * timeout for each foreground app package, using values stored in the "KEEP_SCREEN_ON"
 * preferences. onServiceConnected loads the prefs and registers a broadcast receiver, and it may
 * add a draggable floating chat head. After that, accessibility events, receiver broadcasts,
 * chat-head taps and quick-setting notification buttons all lead to setScreenOn or to
 * SystemSettings timeout calls. The screenOn flag and an optional proximity listener work
 * together: while screenOn is true and the sensor reads near, a background thread waits out the
 * in-pocket period. It then broadcasts turn_off_screen back to this service's own receiver, which
 * shortens the timeout to five seconds.
 */
package com.galverix.keepscreenon.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.activity.SettingActivity;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Constants;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

/**
 * The static prefs field is assigned only in onServiceConnected, so onAccessibilityEvent,
 * setScreenOn and the notification helpers depend on the service having connected first.
 */
public class WindowChangeDetectingService1 extends AccessibilityService {

    private static AppPrefs prefs;
    /**
     * Copies the inpocket_feature pref when the service connects and is then changed by the
     * enable/disable_inpocket_feature broadcasts; registerProximitySensor returns early while it
     * is false.
     */
    private boolean inPocketFeatureEnabled;
    /**
     * Wall-clock time when the current near reading began; the pocket thread measures elapsed time
     * from here against inpocket_time seconds.
     */
    private long pocketStartTime = 0;
    /**
     * Assigned only in showChatHead, so it stays null until a chat head has been requested.
     */
    private WindowManager windowManager;
    private SensorManager sensorManager;
    /**
     * The chat head.
     */
    private ImageView chatHead;
    /**
     * Looked up once, on the first registration, and reused afterwards.
     */
    private Sensor proximitySensor;
    /**
     * True while this service has raised the timeout for the current app or for all apps; the
     * proximity listener starts pocket detection only while this is true.
     */
    private boolean screenOn = false;
    /**
     * Threshold for a near reading: the sensor's maximum range capped at 4. For example, a sensor
     * that reports 5 for far and 0 for near gets a threshold of 4, so a reading of 0 counts as
     * near and 5 does not.
     */
    private float proximityMaxRange;
    /**
     * Written by the sensor callback and read in the pocket thread's wait loop, so a far reading
     * ends that wait early.
     */
    private boolean proximityNear;
    /**
     * Set once a full in-pocket period has passed and cleared when the sensor reads far;
     * startPocketDetection does nothing while it is true, so only one turn_off_screen broadcast
     * goes out each time the phone is pocketed.
     */
    private boolean inPocket = false;
    /**
     * Only one waiting thread is kept; a new near reading interrupts and joins the old thread
     * before starting another.
     */
    private Thread pocketThread;
    /**
     * Marks that the current touch can still count as a tap; a long press or a late move clears
     * it, and ACTION_UP uses it to toggle keep-screen-on.
     */
    private boolean touchPending = false;
    /**
     * True once the overlay view has been added to the window manager; it stops
     * enable_chat_head_feature from creating a second view.
     */
    private boolean chatHeadShown = false;
    /**
     * Time of the latest ACTION_DOWN; ACTION_MOVE compares against it to tell a drag from a tap.
     */
    private static long lastTouchTime = System.currentTimeMillis();

    /**
     * Last package.
     */
    private String lastPackage = "";

    /**
     * Handles only TYPE_WINDOW_STATE_CHANGED, the one event type requested in onServiceConnected.
     * Windows whose class is not a real activity of the package, such as dialogs, resolve to no
     * ActivityInfo and are ignored, so lastPackage only follows activities.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    // A null package or class name on the event throws here and is logged by the
                    // outer catch.
                    ComponentName componentName = new ComponentName(
                            event.getPackageName().toString(),
                            event.getClassName().toString()
                    );

                    ActivityInfo activityInfo = getActivityInfo(componentName);
                    boolean isActivity = activityInfo != null;
                    String currentActivity = null;
                    if (isActivity) {

                        String pkg = componentName.flattenToShortString();
                        Logger.logInfo("CurrentActivity: " + pkg);
                        // flattenToShortString gives "package/class", for example
                        // com.example/.MainActivity, so the part before the slash is the package
                        // name.
                        currentActivity = pkg.split("/")[0];

                        // Packages rejected by isNotGlancePackage leave the timeout alone but
                        // still become lastPackage below.
                        if (SystemSettings.isNotGlancePackage(currentActivity)) {

                            // Moving between activities of the same package changes nothing; the
                            // timeout is reapplied only when the foreground package differs from
                            // the last one.
                            if (!currentActivity.equalsIgnoreCase(lastPackage)) {
                                // This branch runs when global keep-on is off and the package's
                                // stored value is not -1. A package with no entry defaults to the
                                // current system timeout as text. A stored -1, or the global flag,
                                // takes the else branch and keeps the screen on with
                                // Integer.MAX_VALUE.
                                if (!prefs.getBoolean("keep_screen_on_all", false)
                                        && !prefs.getString(currentActivity, String.valueOf(SystemSettings.getSystemTimeout(getApplicationContext()))).equalsIgnoreCase("-1")) {
                                    // Runs before any new value is applied, so a package stored as
                                    // "system" is left with only this rollback.
                                    SystemSettings.rollbackSystemTimeout(getApplicationContext());
                                    try {
                                        String sysTimeout = prefs.getString(currentActivity, String.valueOf(SystemSettings.getSystemTimeout(getApplicationContext())));

                                        // The literal "system" means no override, so the proximity
                                        // listener is dropped. Any other value goes through
                                        // Integer.valueOf, and non-numeric text throws
                                        // NumberFormatException, which the catch below logs.
                                        if (sysTimeout.equals("system")) {
                                            unregisterProximitySensor();
                                            screenOn = false;
                                            Logger.logInfo("Set isScreenOn = false");
                                        } else {
                                            Logger.logInfo("Call setSystemtimout on onAccessibilityEvent 3");
                                            SystemSettings.setSystemTimeout(getApplicationContext(), Integer.valueOf(sysTimeout));

                                            registerProximitySensor();
                                            screenOn = true;
                                            Logger.logInfo("Set isScreenOn = true");
                                        }
                                    } catch (Exception e) {
                                        Logger.logError("release keep screen error: " + e.getMessage());
                                    }
                                } else {
                                    try {
                                        // Does nothing when the timeout already reads
                                        // Integer.MAX_VALUE, so repeated app switches under
                                        // keep-on do not roll back and set it again each time.
                                        if (SystemSettings.getSystemTimeout(getApplicationContext()) != Integer.MAX_VALUE) {
                                            Logger.logInfo("Call setSystemtimout on onAccessibilityEvent");
                                            SystemSettings.rollbackSystemTimeout(getApplicationContext());
                                            SystemSettings.setSystemTimeout(getApplicationContext(), Integer.MAX_VALUE);

                                            registerProximitySensor();
                                            screenOn = true;
                                            Logger.logInfo("Set isScreenOn = true");
                                        } else
                                            Logger.logInfo("Still keep screen on");
                                    } catch (Exception e) {
                                        Logger.logError("acquire keep screen error: " + e.getMessage());
                                    }
                                }
                            }
                        }
                        lastPackage = currentActivity;
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logError("onAccessibilityEvent: " + e.getMessage());
        }
    }

    /**
     * Removes the receiver, the sensor listener and the overlay; any failure is logged rather than
     * thrown back to the system.
     */
    @Override
    public void onInterrupt() {
        try {
            stopListener();
        } catch (Exception e) {
            Logger.logError("onInterrupt: " + e.getMessage());
        }
    }

    // Disabling the service destroys it without onInterrupt.
    @Override
    public void onDestroy() {
        stopListener();
        super.onDestroy();
    }

    /**
     * setServiceInfo replaces the configured service settings with ones that listen only to
     * window-state changes. prefs must be assigned before the receiver is registered and before
     * showChatHead and refreshQuickSetting run, because setScreenOn and the notification code read
     * it.
     */
    @Override
    public void onServiceConnected() {
        Logger.logInfo("onServiceConnected: begin");
        super.onServiceConnected();
        try {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, hence the version
                // check.
                info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
            prefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");
            inPocketFeatureEnabled = prefs.getBoolean("inpocket_feature", false);
            registerActions();
            setServiceInfo(info);
            // showChatHead adds the view invisible, so it is made visible here. Its icon is then
            // synced by reapplying the stored keep_screen_on_all flag without a UI broadcast.
            if (prefs.getBoolean("show_chathead", false)) {
                showChatHead();
                chatHeadShown = true;
                chatHead.setVisibility(View.VISIBLE);
                setScreenOn(prefs.getBoolean("keep_screen_on_all", false), false);
            }
            refreshQuickSetting();
            Logger.logInfo("onServiceConnected: end");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Returns null when the component is not a known activity; onAccessibilityEvent uses that to
     * ignore windows that are not activities.
     */
    private ActivityInfo getActivityInfo(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Saves the global keep-on flag and applies it. Off rolls the timeout back; on sets
     * Integer.MAX_VALUE. Both update the chat-head icon if one exists, along with the proximity
     * listener and screenOn, then refresh the notification. Only when fromWidget is true is
     * com.galverix.keepalive.ui sent. That action differs from the com.galverix.keepalive action
     * this service's receiver listens for, so it does not loop back here.
     */
    private void setScreenOn(boolean on, boolean fromWidget) {
        try {
            prefs.saveBoolean("keep_screen_on_all", on);
            if (!on) {
                SystemSettings.rollbackSystemTimeout(getApplicationContext());
                if (chatHead != null) {
                    chatHead.setImageResource(R.drawable.service_off);
                }
                unregisterProximitySensor();
                screenOn = false;
                Logger.logInfo("Set isScreenOn = false");
            } else {
                Logger.logInfo("Call setSystemtimout on toggleService - MAX_VALUE");
                SystemSettings.setSystemTimeout(getApplicationContext(), Integer.MAX_VALUE);
                if (chatHead != null) {
                    chatHead.setImageResource(R.drawable.service_on);
                }

                // registerProximitySensor does nothing unless the in-pocket feature is enabled.
                registerProximitySensor();
                screenOn = true;
                Logger.logInfo("Set isScreenOn = true");
            }
            showQuickSettingIfEnabled();
            // Send broadcast event to update UI
            if (fromWidget) {
                Intent sndIntent = new Intent("com.galverix.keepalive.ui");
                sndIntent.putExtra("action", on ? "enable_keep_scr_on_feature" : "disable_keep_scr_on_feature");
                getApplicationContext().sendBroadcast(sndIntent);
            }
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    /**
     * The three steps share one try block, so an exception in one skips the steps after it; with
     * no chat head ever shown, removeView throws and is logged here.
     */
    private void stopListener() {
        try {
            unregisterReceiver(screenReceiver);
            unregisterProximitySensor();
            windowManager.removeView(chatHead);
        } catch (Exception e) {
            Logger.logError("stopListener: " + e.getMessage());
        }
    }

    /**
     * Register actions.
     */
    private void registerActions() {
        // Combines system broadcasts with this app's own actions. From Android 13 the receiver is
        // registered with RECEIVER_NOT_EXPORTED, so other apps cannot deliver the custom actions,
        // while system broadcasts such as screen off still arrive.
        IntentFilter actions = new IntentFilter();
        actions.addAction(Intent.ACTION_BATTERY_LOW);
        actions.addAction(Intent.ACTION_BATTERY_OKAY);
        actions.addAction(Intent.ACTION_SCREEN_OFF);
        actions.addAction("com.galverix.keepalive");
        actions.addAction(Intent.ACTION_POWER_DISCONNECTED);
        actions.addAction("com.galverix.keepscreenon.app.keep");
        actions.addAction("com.galverix.keepscreenon.app.custom");
        actions.addAction("com.galverix.keepscreenon.app.default");
        actions.addAction("com.galverix.keepscreenon.update");
        actions.addAction("com.galverix.keepscreenon.add.notify");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, actions, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, actions);
        }
    }

    /**
     * Reads a fresh AppPrefs on each delivery, but setScreenOn and the notification helpers it
     * calls still use the static prefs. The app.keep and app.default notification buttons work by
     * sending keepalive commands that come back through this same receiver.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppPrefs settings = new AppPrefs(context, "KEEP_SCREEN_ON");
                String action = intent.getAction();
                Logger.logInfo("Receive action " + action);
                // With the battery_low option on, a low-battery broadcast restores the timeout and
                // records KEY_ON_BATTERY_LOW; BATTERY_OKAY only clears that flag and does not
                // bring back a keep-on timeout.
                if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                    if ((settings.getBoolean("battery_low", false))) {
                        SystemSettings.rollbackSystemTimeout(getApplicationContext());
                        settings.saveBoolean("KEY_ON_BATTERY_LOW", true);
                    }
                } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                    settings.saveBoolean("KEY_ON_BATTERY_LOW", false);
                } else if ("com.galverix.keepalive".equalsIgnoreCase(action)) {
                    // A keepalive intent with no extras throws here and is logged; extras without
                    // an "action" entry give an empty type that matches no branch.
                    String type = intent.getExtras().get("action") == null ? "" : intent.getExtras().get("action").toString();
                    Logger.logInfo("Custom action " + type);
                    // Sent by the pocket thread once the phone has stayed covered for the
                    // in-pocket period.
                    if ("turn_off_screen".equalsIgnoreCase(type)) {
                        // turn off screen
                        turnOffScreen();
                    } else if ("enable_inpocket_feature".equalsIgnoreCase(type)) {
                        // enable inPocket feature
                        inPocketFeatureEnabled = true;
                        // Registers the listener whatever screenOn is; the listener itself starts
                        // pocket detection only while screenOn is true.
                        registerProximitySensor();
                    } else if ("disable_inpocket_feature".equalsIgnoreCase(type)) {
                        // disable inPocket feature
                        inPocketFeatureEnabled = false;
                        unregisterProximitySensor();
                    } else if ("enable_chat_head_feature".equalsIgnoreCase(type)) {
                        // A second enable reuses the existing view instead of adding another
                        // overlay, and the icon is then synced to the stored flag.
                        if (!chatHeadShown) {
                            showChatHead();
                        }
                        chatHead.setVisibility(View.VISIBLE);
                        setScreenOn(settings.getBoolean("keep_screen_on_all", false), false);
                    } else if ("disable_chat_head_feature".equalsIgnoreCase(type)) {
                        // Hidden rather than removed, so a later enable only changes its
                        // visibility.
                        chatHead.setVisibility(View.INVISIBLE);
                    } else if ("enable_keep_scr_on_feature".equalsIgnoreCase(type)) {
                        // fromWidget is true, so setScreenOn also sends the keepalive.ui broadcast
                        // that lets visible screens refresh.
                        setScreenOn(true, true);
                        screenOn = true;
                        Logger.logInfo("Set isScreenOn = true");
                        // update quick setting panel
                        showQuickSettingIfEnabled();
                    } else if ("disable_keep_scr_on_feature".equalsIgnoreCase(type)) {
                        setScreenOn(false, true);
                        screenOn = false;
                        Logger.logInfo("Set isScreenOn = false");
                        // update quick setting panel
                        showQuickSettingIfEnabled();
                    } else if ("logging".equals(type)) {
                        // The "log" extra holds a boolean and debugEnabled becomes its negation,
                        // so log=false turns debug logging on; a missing extra throws on unboxing
                        // and is logged.
                        Logger.debugEnabled = !(boolean) intent.getExtras().get("log");
                    } else if ("com.galverix.keepscreenon.CLEAR_CACHE".equals(type)) {
                        AppPrefs.cache.clear();
                        Logger.logError("keep_screen_on_all: clear cache");
                    } else if ("event_show_quick_setting".equals(type)) {
                        refreshQuickSetting();
                    } else if (type.equalsIgnoreCase("com.galverix.keepscreenon.add.notify")) {
                        // Opens the notification shade through the accessibility global action.
                        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    }
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    // Any only_on_charge value other than its default "[]" makes unplugging the
                    // charger restore the timeout.
                    if (!settings.getString("only_on_charge", "[]").equals("[]"))
                        SystemSettings.rollbackSystemTimeout(context);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // With offscreen_handle on, screen off turns global keep-on off. Unlike
                    // setScreenOn, this path sends no UI broadcast and does not refresh the
                    // notification.
                    if (settings.getBoolean("offscreen_handle", false)) {
                        // turn of keep screen feature if screen off
                        settings.saveBoolean("keep_screen_on_all", false);
                        // rollback to system value
                        SystemSettings.rollbackSystemTimeout(getApplicationContext());
                        // update chathead
                        if (settings.getBoolean("show_chathead", false) && chatHeadShown) {
                            chatHead.setImageResource(R.drawable.service_off);
                        }
                        // remove proximity sensor
                        unregisterProximitySensor();
                        screenOn = false;
                        Logger.logInfo("Set isScreenOn = false");
                    }
                } else {
                    // From the quick setting notification
                    if ("com.galverix.keepscreenon.app.keep".equals(action)) {
                        // The "always" button toggles by sending the opposite keepalive command.
                        // The work happens in the enable/disable branch on that later delivery,
                        // and that branch refreshes the notification, so this one returns early.
                        boolean isScreenOnNow = settings.getBoolean("keep_screen_on_all", false);
                        String whichOne = isScreenOnNow ? "disable_keep_scr_on_feature" : "enable_keep_scr_on_feature";
                        SystemSettings.sendKeepAliveAction(getApplicationContext(), whichOne);
                        return;
                    } else if ("com.galverix.keepscreenon.update".equals(action)) {
                        // show notification on screen
                    } else if ("com.galverix.keepscreenon.app.default".equals(action)) {
                        // Steps the system timeout through Constants.sleepTimeValues only while
                        // global keep-on is off, wrapping from the last entry back to the first.
                        // For example, if the array held {15000, 30000, 60000} and SYSTEM_TIMEOUT
                        // were 60000, index 2 is the last, so id becomes 0 and 15000 is written. A
                        // stored value not in the array is written back unchanged.
                        if (!settings.getBoolean("keep_screen_on_all", false)) {
                            // switch to the next sleep time value
                            int sysTimeout = settings.getInt("SYSTEM_TIMEOUT", 30000);
                            int nextValue = sysTimeout;
                            for (int i = 0; i < Constants.sleepTimeValues.length; i++) {
                                if (sysTimeout == Constants.sleepTimeValues[i]) {
                                    int id = (i == Constants.sleepTimeValues.length - 1) ? 0 : i + 1;
                                    nextValue = Constants.sleepTimeValues[id];
                                    break;
                                }
                            }
                            // Written directly through Settings.System and copied into
                            // SYSTEM_TIMEOUT, which buildQuickSettingNotification reads for its
                            // button label.
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, nextValue);
                            settings.saveInt("SYSTEM_TIMEOUT", nextValue);
                            settings.saveBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);
                        }
                        // Whether or not the timeout was stepped, keep-on is then turned off by a
                        // keepalive command sent back to this receiver.
                        SystemSettings.sendKeepAliveAction(getApplicationContext(), "disable_keep_scr_on_feature");
                    } else
                        return;

                    // Reached only for the update and app.default actions; app.custom and
                    // add.notify arriving as actions end at the return above.
                    showQuickSettingIfEnabled();
                }
            } catch (Exception ex) {
                Logger.logError("BroadcastReceiver onReceive exception: " + ex.getMessage());
            }
        }
    };

    /**
     * Show chat head.
     */
    private void showChatHead() {
        // Overlays use TYPE_SYSTEM_ERROR before Android 8 and TYPE_APPLICATION_OVERLAY from
        // Android 8, where the older system window types are not allowed for app overlays. The
        // view is added invisible and callers make it visible. On failure chatHeadShown is false,
        // so a later enable tries again.
        try {
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            chatHead = new ImageView(this);

            chatHead.setImageResource(R.drawable.service_on);

            final WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            param.format = PixelFormat.TRANSLUCENT;
            param.gravity = Gravity.TOP | Gravity.START;
            // Shown at 70% opacity, starting at the left edge 100 px from the top.
            param.alpha = 0.7f;
            param.x = 0;
            param.y = 100;

            chatHead.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float touchDownX;
                private float touchDownY;

                // Every event is passed to the detector before the switch below, so its long-press
                // callback can clear touchPending before ACTION_UP checks it.
                final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        touchPending = false;
                    }
                });

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    // A long press cancels the pending toggle
                    gestureDetector.onTouchEvent(event);

                    final long currentTouchTime = System.currentTimeMillis();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();

                            Logger.logDebug("ACTION_DOWN current: " + currentTouchTime);
                            Logger.logDebug("ACTION_DOWN last: " + lastTouchTime);

                            touchPending = true;

                            //get initial position of chat head.
                            initialX = param.x;
                            initialY = param.y;

                            //get initial touch location.
                            touchDownX = event.getRawX();
                            touchDownY = event.getRawY();

                            // Returning true claims the gesture, so the MOVE and UP events for
                            // this touch keep arriving.
                            return true;
                        case MotionEvent.ACTION_UP:
                            Logger.logDebug("ACTION_UP current: " + currentTouchTime);
                            Logger.logDebug("ACTION_UP last: " + lastTouchTime);

                            // A tap toggles the stored global flag and broadcasts the UI update.
                            if (touchPending) {
                                setScreenOn(!prefs.getBoolean("keep_screen_on_all", false), true);
                                touchPending = false;
                            }

                            //get display screen width.
                            DisplayMetrics metrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;

                            //make the chat head stick to the nearest side of the screen.
                            int moveX = initialX + (int) (event.getRawX() - touchDownX);
                            int xPos;
                            if (moveX <= width / 2) {
                                xPos = 5;
                            } else {
                                xPos = width - 5 - chatHead.getWidth();
                            }
                            param.x = xPos;
                            param.y = initialY + (int) (event.getRawY() - touchDownY);
                            windowManager.updateViewLayout(chatHead, param);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            Logger.logDebug("ACTION_MOVE current: " + currentTouchTime);
                            Logger.logDebug("ACTION_MOVE last: " + lastTouchTime);
                            // A move within 100 ms of touch down still counts as a tap, so small
                            // jitter right after pressing does not cancel the toggle. For example,
                            // down at t=1000 and a move at t=1150 gives 150 > 100, which makes it
                            // a drag.
                            if (currentTouchTime - lastTouchTime > 100)
                                touchPending = false;
                            //Calculate the X and Y coordinates of the view.
                            param.x = initialX + (int) (event.getRawX() - touchDownX);
                            param.y = initialY + (int) (event.getRawY() - touchDownY);

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(chatHead, param);
                            return true;
                    }
                    return false;
                }
            });
            chatHead.setVisibility(View.INVISIBLE);
            //Add the view to the window
            windowManager.addView(chatHead, param);
            chatHeadShown = true;
        } catch (Exception e) {
            chatHeadShown = false;
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Gets the SensorManager and the default proximity sensor lazily; on devices with no proximity
     * sensor, registration is skipped without an error.
     */
    private void registerProximitySensor() {
        if (!inPocketFeatureEnabled) {
            return;
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        if (proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (proximitySensor != null) {
            proximityMaxRange = Math.min(proximitySensor.getMaximumRange(), 4);

            try {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    /**
     * Removes the listener from every sensor; it is skipped while sensorManager is null, that is,
     * before the first registration.
     */
    private void unregisterProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
    }

    /**
     * Called on each near reading while screenOn is true. Once the phone is already in pocket it
     * returns at once; otherwise it restarts the timer and replaces any waiting thread. join
     * blocks the sensor callback until the interrupted old thread has ended.
     */
    private void startPocketDetection() {
        try {
            if (proximityNear) {
                if (inPocket) {
                    return;
                }
                pocketStartTime = System.currentTimeMillis();

                if (pocketThread != null && pocketThread.isAlive()) {
                    try {
                        pocketThread.interrupt();
                        pocketThread.join();
                    } catch (Exception ignored) {
                    }
                }
                Logger.logDebug("begin detect pocket........................" + pocketStartTime);
                pocketThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            AppPrefs mPrefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");
                            // inpocket_time is in seconds, default 5. The loop checks once a
                            // second, so detection can end up to about a second after the period
                            // is over.
                            int inPocketPeriod = mPrefs.getInt("inpocket_time", 5);

                            while (proximityNear && !inPocket && System.currentTimeMillis() - pocketStartTime < inPocketPeriod * 1000) {
                                sleep(1000);

                            }

                            // Elapsed time decides the result: the loop ending early because the
                            // sensor read far counts as a break. For example, with a 5 s period
                            // and a far reading after 3 s, 3000 < 5000, so no broadcast is sent.
                            if (System.currentTimeMillis() - pocketStartTime < inPocketPeriod * 1000) {
                                Logger.logDebug("Break in pocket..................");
                                inPocket = false;
                            } else {
                                Logger.logDebug("In pocket........................");
                                inPocket = true;
                                // Goes to this service's own receiver, which shortens the timeout
                                // on the main thread rather than from this thread.
                                Intent sndIntent = new Intent("com.galverix.keepalive");
                                sndIntent.putExtra("action", "turn_off_screen");
                                sendBroadcast(sndIntent);
                            }
                        } catch (InterruptedException error) {
                            Logger.logError(error.getMessage());
                        } catch (Exception error) {
                            Logger.logError(error.getMessage());
                        }
                    }
                };

                pocketThread.start();
            }
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    /**
     * Turn off screen.
     */
    private void turnOffScreen() {
        // Sets a five-second timeout (5 * 1000 ms) instead of forcing the display off, so the
        // screen turns off through the normal timeout.
        try {
            Logger.logInfo("Call setSystemtimout on turn_off_screen");
            SystemSettings.setSystemTimeout(getApplicationContext(), 5 * 1000);
        } catch (Exception error) {
            Logger.logError("Exception turnOffScreen: " + error.getMessage());
        }
    }

    /**
     * A reading below proximityMaxRange means near. A far reading clears both proximityNear and
     * inPocket, which also ends a running pocket thread's wait.
     */
    SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                Logger.logDebug("TYPE_PROXIMITY onSensorChanged: " + event.values[0]);
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    if (event.values[0] < proximityMaxRange) {
                        proximityNear = true;
                        //User is near phone.
                        Logger.logInfo("current isScreenOn = " + screenOn);
                        if (screenOn) {
                            startPocketDetection();
                        }
                    } else {
                        proximityNear = false;
                        inPocket = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Refresh quick setting
     */
    public void refreshQuickSetting() {
        // Posts notification id 0 only on API 20 through 23 with show_quick_setting on (default
        // true). Otherwise cancelAll removes every notification this app has posted, not just id
        // 0.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (prefs.getBoolean("show_quick_setting", true)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            notificationManager.notify(0, buildQuickSettingNotification());
        } else {
            notificationManager.cancelAll();
        }
    }

    @SuppressLint("NewApi")
    public Notification buildQuickSettingNotification() {
        Intent intentLaunchSetting = new Intent(this, SettingActivity.class);
        intentLaunchSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingLaunch = PendingIntent.getActivity(this, 0, intentLaunchSetting, 0);

        Bitmap bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        // Both broadcast PendingIntents use request code 0 but have different actions, so they
        // stay separate.
        PendingIntent pendingAlways = PendingIntent.getBroadcast(this, 0, new Intent("com.galverix.keepscreenon.app.keep"), 0);
        PendingIntent pendingDefault = PendingIntent.getBroadcast(this, 0, new Intent("com.galverix.keepscreenon.app.default"), 0);

        // SYSTEM_TIMEOUT is in milliseconds. For example, 120000 gives 120 s, which is over 60, so
        // the label is 2 plus the minutes text; 60000 gives 60, which is not over 60, so it shows
        // 60 plus the seconds text.
        int timeInSeconds = prefs.getInt("SYSTEM_TIMEOUT", 30000) / 1000;
        String minText = timeInSeconds > 60 ? String.valueOf(timeInSeconds / 60) + getString(R.string.minutes) : String.valueOf(timeInSeconds) + getString(R.string.seconds);

        boolean isAlways = prefs.getBoolean("keep_screen_on_all", false);
        // The two buttons swap their on/off icons to match the stored global flag.
        int alwaysIcon = isAlways ? R.drawable.ic_brightness_7_white_24dp : R.drawable.ic_highlight_off_black_24dp;
        int defaultIcon = isAlways ? R.drawable.ic_highlight_off_black_24dp : R.drawable.ic_brightness_4_white_24dp;

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getText(R.string.quick_launch_title))
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(bitmapDefault, 128, 128, false))
                .setContentIntent(pendingLaunch)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN);
        // From API 20 to 22, actions are added with the icon-id form; from API 23 they use
        // Notification.Action.Builder, and the default button shows the current timeout text
        // instead of a fixed label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            builder.addAction(alwaysIcon, getString(R.string.quick_always), pendingAlways);
            builder.addAction(defaultIcon, getString(R.string.quick_default), pendingDefault);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(new Notification.Action.Builder(alwaysIcon, getString(R.string.quick_always), pendingAlways).build());
            builder.addAction(new Notification.Action.Builder(defaultIcon, minText, pendingDefault).build());
        }

        return builder.build();
    }

    /**
     * Uses the same conditions as refreshQuickSetting but never cancels, so with the setting off
     * an existing notification stays as it is.
     */
    public void showQuickSettingIfEnabled() {
        if (prefs.getBoolean("show_quick_setting", true)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, buildQuickSettingNotification());
        }
    }
}
