// Stand-in for the phone: runs the app's activities and services under Robolectric and carries out typed commands.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.location.LocationDataSource;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.Requests;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone: an activity stack, started services, the permission dialog and the outside apps,
 * driven by commands, one a line:
 * <pre>
 * launch [uri]          start the app (the launcher activity), or open a link: the app gets it if its manifest claims it, else the browser
 * back | home           the system buttons
 * tap TARGET            a view (id name, text or description), list row, menu item or dialog button
 * tap MAPVIEW LAT LON   a finger's tap on the map view (e.g. map_view) at that location
 * longtap TARGET        a long press
 * swipe ID left|right   a swipe across a view from its edge (a list row: its text; drawer_layout right: the drawer)
 * type ID TEXT          write into a text field
 * check ID              tap a check box or switch
 *                       (as a finger: a disabled view takes a touch and does nothing; while a dialog shows, only it takes touches)
 * date YYYY-MM-DD       pick the day on the showing date picker (dialog, layout or month calendar); then tap OK
 * time HH:MM            set the showing time picker; then tap OK
 * wait [MS]             let MS (1000) pass: the main looper and background work run
 * screen                the visible views of the top activity and of a showing dialog (a map view: where its location display puts the user, or that it hides it)
 * shot FILE.png         a screenshot
 * pref KEY VALUE        write the app's default preferences (true/false, long:N, int:N, set:a,b; else text)
 * restriction KEY VALUE the device's management sets a restriction of the app (before launch)
 * location LAT LON [FLOOR]                 a location fix (with the compass's heading as its bearing, once the phone has been turned)
 * heading DEGREES       turn the phone: its compass (rotation-vector sensor) reads that heading (from north, clockwise)
 * broadcast ACTION [KEY=VALUE ...]         a system broadcast (also a local one)
 * permission NAME grant|deny               answer, or preset, a permission
 * activity TYPE CONFIDENCE                 a detected activity (WALKING, STILL, ... or a number)
 * scan TEXT             the camera reads TEXT as a QR code in the showing scanner view
 * app SCHEME            install an app that opens SCHEME: links (e.g. arcgis-survey123)
 * network off|on        airplane mode on or off again: no connection, the app told as by Android
 * reboot                the phone restarts: its activities (each from its state) and services end, alarms and notifications are dropped, then BOOT_COMPLETED
 * </pre>
 * Toasts, dialogs, permission requests, intents for other apps, notifications (posted, changed, removed) and
 * what text-to-speech says ("speak: ...") are printed as they happen; alarms go off as wait moves the clock.
 */
public class Phone {
    private static final Set<String> RUNTIME_PERMISSIONS = new HashSet<>(Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));

    /**
     * Closes every activity (newest first, each from the state it is in: a stopped one gets no new start) and service.
     * What the main thread had queued stays, as the app's static state does (the JVM goes on).
     */
    public void shutDown() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        for (int i = stack.size() - 1; i >= 0; i--) guard(stack.get(i).controller::close);
        stack.clear();
    }

    /** An activity on the stack, with the activity that waits for its result. */
    private static final class Record {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;
        boolean resumed = true;
        boolean stopped;
        /** The system's permission dialog, waiting for an answer. */
        Intent permissions;

        Record(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The calendar store, with its calendar app. */
    private final CalendarStore calendars = Robolectric.setupContentProvider(CalendarStore.class, android.provider.CalendarContract.AUTHORITY);
    private final List<Record> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int toastsSeen;
    /** The shown notifications as printed, by tag and id. */
    private Map<String, String> notificationsSeen = new HashMap<>();
    private TextToSpeech speech;
    private Airplane airplane;
    /** The network that airplane mode took away. */
    private NetworkInfo radio;
    private int spoken;
    private int startId;
    /** The start id last sent to each service. */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private boolean atHome;
    /** The compass's heading in degrees, NaN until the phone is turned. */
    private float heading = Float.NaN;
    private final long startedAt = System.currentTimeMillis(), startedElapsed = SystemClock.elapsedRealtime();

    public Phone(PrintStream out) {
        this.out = out;
        // a touchscreen phone is in touch mode: a list marks no row as selected, as it would for a keyboard
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        // normal permissions are granted at install; runtime ones wait for the user
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String p : requested == null ? new String[0] : requested) {
                if (!RUNTIME_PERMISSIONS.contains(p)) shadowOf(app).grantPermissions(p);
            }
            // a service in a process of its own is created by the system when the app binds it:
            // its binder is ready for the app's bindService calls
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                if (info.processName == null || info.processName.equals(app.getPackageName())) continue;
                Intent bind = new Intent().setClassName(app, info.name);
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), bind).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, info.name), service.onBind(bind));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        toastsSeen = shadowOf(app).getShownToasts().size();
        if (!(ProxySelector.getDefault() instanceof Airplane)) ProxySelector.setDefault(new Airplane(ProxySelector.getDefault()));
        airplane = (Airplane) ProxySelector.getDefault();
        // the other apps: an intent that none of them takes fails (ActivityNotFoundException)
        shadowOf(app).checkActivities(true);
        install("com.android.chrome", Intent.ACTION_VIEW, "http", "https");
        install("com.android.email", Intent.ACTION_SENDTO, "mailto");
        install("com.android.dialer", Intent.ACTION_DIAL, "tel");
        install("com.android.calendar", Intent.ACTION_VIEW, "content://com.android.calendar");
        install("com.android.calendar", Intent.ACTION_INSERT, "content://com.android.calendar");
        install("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        install("com.android.messaging", Intent.ACTION_SEND, "*/*");
        install("com.android.vending", Intent.ACTION_VIEW, "market", "https://play.google.com");
        install(app.getPackageManager().getPermissionControllerPackageName(), PackageManager.ACTION_REQUEST_PERMISSIONS);
        // a compass: the rotation-vector sensor
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // every phone has its own id
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2c8e41a9b03d76");
    }

    /** Installs an app that takes the action for each of these data (none: for the action alone): "scheme", "scheme://host" or a type "a/b". */
    private void install(String pkg, String action, String... data) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        for (String d : data.length == 0 ? new String[]{null} : data) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            if (d == null) {
                // the action alone
            } else if (d.contains("://")) {
                filter.addDataScheme(d.substring(0, d.indexOf(':')));
                filter.addDataAuthority(d.substring(d.indexOf("://") + 3), null);
            } else if (d.contains("/")) {
                try {
                    filter.addDataType(d);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                filter.addDataScheme(d);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    /** Carries out one command line and prints what it does. */
    public void run(String line) {
        String[] p = line.trim().split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        try {
            switch (p[0]) {
                case "launch": launch(rest.isEmpty() ? null : rest); break;
                case "back": back(); break;
                case "home": home(); break;
                case "tap":
                    if (a.length == 3 && find(a[0]) instanceof MapView) tapMap((MapView) find(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    else tap(rest, false);
                    break;
                case "longtap": tap(rest, true); break;
                case "swipe": swipe(rest.substring(0, rest.lastIndexOf(' ')), a[a.length - 1].equals("left")); break;
                case "type": type(a[0], rest.substring(a[0].length()).trim()); break;
                case "check": check(rest); break;
                case "date": date(LocalDate.parse(rest)); break;
                case "time": time(LocalTime.parse(rest)); break;
                case "wait": pass(a.length > 0 ? Long.parseLong(a[0]) : 1000); break;
                case "screen": screen().forEach(out::println); break;
                case "shot": shot(new File(rest)); break;
                case "pref": pref(a[0], rest.substring(a[0].length()).trim()); break;
                case "restriction": restriction(a[0], rest.substring(a[0].length()).trim()); break;
                case "location": location(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? a[2] : null); break;
                case "heading": heading(Float.parseFloat(a[0])); break;
                case "broadcast": broadcast(a); break;
                case "permission": permission(a[0], a[1].equals("grant")); break;
                case "activity": detectedActivity(a[0], Integer.parseInt(a[1])); break;
                case "scan": scan(rest); break;
                case "reboot": reboot(); break;
                case "network": network(a[0].equals("on")); break;
                case "app": install("app." + rest.replaceAll("\\W", "_"), Intent.ACTION_VIEW, rest); break;
                default: out.println("unknown command: " + p[0]);
            }
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        settle();
    }

    /** The activity on top, or null at the home screen. */
    public Activity top() {
        return stack.isEmpty() || atHome ? null : stack.get(stack.size() - 1).activity();
    }

    // ---- commands ----

    private void launch(String uri) {
        if (uri == null && !stack.isEmpty()) {
            atHome = false;
            resume(stack.get(stack.size() - 1));
            return;
        }
        PackageManager pm = app.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        if (uri != null) {
            // the app gets a link only if its manifest claims it; the browser opens the others
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                if (ri.activityInfo.packageName.equals(app.getPackageName())) intent.setComponent(new ComponentName(app, ri.activityInfo.name));
            }
            if (intent.getComponent() == null) {
                out.println("intent: " + describe(intent));
                return;
            }
        }
        atHome = false;
        open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
    }

    private void back() {
        Dialog d = showingDialog();
        if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        } else {
            out.println("(home screen)");
        }
    }

    private void home() {
        if (top() == null) return;
        Record r = stack.get(stack.size() - 1);
        r.controller.userLeaving();
        stop(r);
        atHome = true;
        out.println("(home screen)");
    }

    private void tap(String target, boolean longPress) {
        View v = find(target);
        if (v != null) {
            reach(v, target);
            if (!clickSpan(v, target)) press(target.equals(idName(v)) ? v : hit(v, longPress), longPress); // an id names its view
            return;
        }
        for (View holder : views(v2 -> (v2 instanceof NavigationView || v2 instanceof BottomNavigationView
                || v2 instanceof androidx.appcompat.widget.Toolbar || v2 instanceof android.widget.Toolbar) && reachable(v2))) {
            MenuItem item = findItem(menuOf(holder), target);
            if (item == null) continue;
            if (!item.isEnabled()) return;
            if (holder instanceof BottomNavigationView) {
                ((BottomNavigationView) holder).setSelectedItemId(item.getItemId());
            } else {
                menuOf(holder).performIdentifierAction(item.getItemId(), 0);
            }
            return;
        }
        View row = scrollToRow(target);
        if (row == null) throw new IllegalArgumentException("nothing to tap: " + target);
        press(hit(row, longPress), longPress);
    }

    /** A finger's tap on the map view at a location (latitude, longitude): down and up at its screen point. */
    private void tapMap(MapView map, double lat, double lon) {
        android.graphics.Point p = map.locationToScreen(new Point(lon, lat, SpatialReferences.getWgs84()));
        if (p == null) throw new IllegalStateException("the map view shows no map yet");
        reach(map, "map_view");
        if (p.x < 0 || p.y < 0 || p.x >= map.getWidth() || p.y >= map.getHeight()) throw new IllegalArgumentException("not on screen: " + lat + " " + lon);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        View root = map.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + p.x, at[1] + p.y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + p.x, at[1] + p.y, 0));
        pass(ViewConfiguration.getDoubleTapTimeout() + 50); // a single tap is known once no second one follows
    }

    private void swipe(String target, boolean left) {
        View v = need(target);
        for (View x = v; x.getParent() instanceof View; x = (View) x.getParent()) {
            if (x.getParent() instanceof RecyclerView || x.getParent() instanceof AdapterView) v = x; // a row's text: across the row
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f;
        float x0 = at[0] + v.getWidth() * (left ? 0.99f : 0.01f);
        float x1 = at[0] + v.getWidth() * (left ? 0.05f : 0.95f);
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y, 0));
    }

    private void type(String target, String text) {
        TextView field = (TextView) need(target);
        if (!field.isEnabled()) return;
        field.requestFocus();
        field.setText(text);
        if (field instanceof EditText) ((EditText) field).setSelection(text.length());
    }

    private void check(String target) {
        View v = need(target);
        press(v, false);
        if (v instanceof Checkable) out.println(target + (((Checkable) v).isChecked() ? " checked" : " unchecked"));
    }

    /** Picks a day on the showing date picker (a DatePicker or a month calendar) as a finger would: only a day it offers. */
    private void date(LocalDate day) {
        View picker = picker(DatePicker.class, MaterialCalendarView.class);
        if (picker instanceof DatePicker) {
            DatePicker p = (DatePicker) picker;
            ZoneId zone = ZoneId.systemDefault();
            if (day.isBefore(Instant.ofEpochMilli(p.getMinDate()).atZone(zone).toLocalDate())
                    || day.isAfter(Instant.ofEpochMilli(p.getMaxDate()).atZone(zone).toLocalDate())) throw new IllegalArgumentException("not offered: " + day);
            p.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            return;
        }
        // the month calendar pages to the day's month, where the finger taps the day
        CalendarDay target = CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((MaterialCalendarView) picker).setCurrentDate(target, false);
        guard(() -> shadowOf(Looper.getMainLooper()).idle());
        for (View v : all(picker)) {
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect()) && v.getClass().getSimpleName().equals("DayView")
                    && target.equals(ReflectionHelpers.callInstanceMethod(v, "getDate"))) { // a day of the month on screen
                press(v, false);
                return;
            }
        }
        throw new IllegalArgumentException("not offered: " + day);
    }

    /** Sets the showing time picker's hour, then its minute, as a finger would. */
    private void time(LocalTime time) {
        TimePicker p = (TimePicker) picker(TimePicker.class);
        p.setHour(time.getHour());
        p.setMinute(time.getMinute());
    }

    /** The showing picker of one of these types that a finger can reach. */
    private View picker(Class<?>... types) {
        for (View v : views(this::reachable)) {
            for (Class<?> type : types) {
                if (type.isInstance(v)) return v;
            }
        }
        throw new IllegalStateException("no " + types[0].getSimpleName() + " on screen");
    }

    /** Lets ms of the clock pass in steps (of 50 ms, or a hundredth of a long wait), with real pauses so that background threads can finish and post back. */
    public void pass(long ms) {
        long size = Math.max(50, ms / 100);
        for (long t = 0; t < ms; t += size) {
            Duration step = Duration.ofMillis(Math.min(size, ms - t));
            guard(() -> shadowOf(Looper.getMainLooper()).idleFor(step));
            guard(this::fireDueAlarms);
            // the part of a screen refresh that moves scrolling and sliding views (drawers, panels) on
            if (top() != null) guard(() -> all(top().getWindow().getDecorView()).forEach(View::computeScroll));
            settle();
            try {
                Thread.sleep(20);
                // the clock runs no faster than real time while the app waits on the network
                long end = System.currentTimeMillis() + step.toMillis() - 20;
                while (Requests.busy() && System.currentTimeMillis() < end) Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Sends the alarms whose time has come: wall-clock ones by the phone's clock (its start time plus the time that
     * has passed on it, never behind the real clock), the others by the time since boot.
     */
    private void fireDueAlarms() {
        long now = Math.max(System.currentTimeMillis(), startedAt + SystemClock.elapsedRealtime() - startedElapsed);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? now : SystemClock.elapsedRealtime())) alarms.fireAlarm(alarm);
        }
    }

    /** The visible views of the top activity and of a showing dialog, one a line: id, class, text, state. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        Activity a = top();
        if (a == null) {
            lines.add("(home screen)");
            return lines;
        }
        lines.add("[" + a.getClass().getSimpleName() + "]");
        dump(a.getWindow().getDecorView(), 1, lines);
        Dialog d = showingDialog();
        if (d != null) {
            lines.add("[dialog]");
            dump(d.getWindow().getDecorView(), 1, lines);
        }
        for (View popup : popups()) {
            lines.add("[popup]");
            dump(popup, 1, lines);
        }
        return lines;
    }

    private void shot(File file) {
        Activity a = top();
        if (a == null) throw new IllegalStateException("no app on screen");
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = showingDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        for (View popup : popups()) {
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) popup.getLayoutParams();
            canvas.setMatrix(null);
            canvas.translate(lp.x, lp.y);
            popup.draw(canvas);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private void pref(String key, String value) {
        SharedPreferences.Editor e = app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit();
        if (value.equals("true") || value.equals("false")) e.putBoolean(key, Boolean.parseBoolean(value));
        else if (value.startsWith("long:")) e.putLong(key, Long.parseLong(value.substring(5)));
        else if (value.startsWith("int:")) e.putInt(key, Integer.parseInt(value.substring(4)));
        else if (value.startsWith("set:")) e.putStringSet(key, new HashSet<>(Arrays.asList(value.substring(4).split(","))));
        else e.putString(key, value);
        e.commit();
    }

    /**
     * Airplane mode off ("on") or on ("off"): the active network and the default-network callbacks (on their own
     * thread, as Android's), the connectivity broadcast, and no connection reaches a server while off.
     */
    private void network(boolean on) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (on == (connectivity.getActiveNetwork() != null)) return;
        if (!on) radio = connectivity.getActiveNetworkInfo();
        Network network = on ? null : connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(on ? radio : null);
        Network changed = on ? connectivity.getActiveNetwork() : network;
        airplane.off = !on;
        Thread callbacks = new Thread(() -> {
            for (ConnectivityManager.NetworkCallback c : shadowOf(connectivity).getNetworkCallbacks()) {
                if (on) c.onAvailable(changed);
                else c.onLost(changed);
            }
        }, "ConnectivityThread");
        callbacks.start();
        try {
            callbacks.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** The JVM's proxy choice while the network is on; while off, every connection goes to a closed port and fails. */
    private static final class Airplane extends ProxySelector {
        private final ProxySelector on;
        volatile boolean off;

        Airplane(ProxySelector on) {
            this.on = on;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (!off) return on.select(uri);
            InetSocketAddress nowhere = new InetSocketAddress(InetAddress.getLoopbackAddress(), 1);
            return Collections.singletonList(new Proxy(uri.getScheme().startsWith("http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS, nowhere));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
            if (!off) on.connectFailed(uri, address, e);
        }
    }

    /** The device's management sets one of the app's restrictions (its managed configuration). */
    private void restriction(String key, String value) {
        RestrictionsManager manager = app.getSystemService(RestrictionsManager.class);
        Bundle restrictions = manager.getApplicationRestrictions() != null ? manager.getApplicationRestrictions() : new Bundle();
        restrictions.putString(key, value);
        shadowOf(manager).setApplicationRestrictions(restrictions);
    }

    private void location(double lat, double lon, String floor) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            if (!Float.isNaN(heading)) l.setBearing(heading);
            if (floor != null) {
                Bundle extras = new Bundle();
                if (floor.matches("-?\\d+")) extras.putInt("floor", Integer.parseInt(floor));
                else extras.putString("floor", floor);
                l.setExtras(extras);
            }
            shadowOf(lm).simulateLocation(l);
        }
    }

    /**
     * The phone lies flat with its top towards the heading: the rotation-vector sensor gives that turn about the
     * vertical (a unit quaternion: x, y, z, w, accuracy unknown), and the fixes that follow carry it as their bearing.
     */
    private void heading(float degrees) {
        heading = (degrees % 360 + 360) % 360;
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        double half = Math.toRadians(-heading) / 2;
        float[] values = {0, 0, (float) Math.sin(half), (float) Math.cos(half), -1};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), compass);
    }

    private void broadcast(String[] a) {
        Intent intent = new Intent(a[0]);
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv[1].matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        app.sendBroadcast(intent);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    private void permission(String name, boolean grant) {
        String permission = name.contains(".") ? name : "android.permission." + name;
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        for (Record r : stack) {
            if (r.permissions != null && Arrays.asList(r.permissions.getStringArrayExtra(PERMISSION_NAMES)).contains(permission)) answer(r);
        }
    }

    /** Closes the permission dialog of r with the permissions' present state. */
    private void answer(Record r) {
        Intent request = r.permissions;
        r.permissions = null;
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        guard(() -> shadowOf(r.activity()).receiveResult(request, Activity.RESULT_OK, data));
    }

    private void detectedActivity(String type, int confidence) {
        int t = type.matches("\\d+") ? Integer.parseInt(type)
                : ReflectionHelpers.getStaticField(DetectedActivity.class, type.toUpperCase());
        try {
            ActivityRecognitionClient.deliverResult(app,
                    new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(t, confidence))));
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        pass(200);
    }

    private void scan(String text) {
        List<View> scanners = views(v -> v instanceof ZXingScannerView);
        if (scanners.isEmpty()) throw new IllegalStateException("no scanner view on screen");
        ZXingScannerView.ResultHandler handler = null;
        for (Class<?> c = scanners.get(0).getClass(); c != null && handler == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == ZXingScannerView.ResultHandler.class) {
                    handler = ReflectionHelpers.getField(scanners.get(0), f.getName());
                }
            }
        }
        if (handler == null) throw new IllegalStateException("the scanner has no result handler");
        handler.handleResult(new com.google.zxing.Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /** The phone starts again: the app's activities and services end (its static state and queued work stay, the JVM goes on), alarms and shown notifications are gone, then BOOT_COMPLETED. */
    private void reboot() {
        shutDown();
        atHome = false;
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null) alarms.cancel(alarm.operation);
            else alarms.cancel(alarm.onAlarmListener);
        }
        app.getSystemService(NotificationManager.class).cancelAll();
        out.println("(rebooted: home screen)");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    // ---- the activity stack ----

    /** Runs what is due on the main looper, then starts, finishes and reports until nothing changes. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            guard(() -> shadowOf(Looper.getMainLooper()).idle());
            boolean changed = startActivities() | finishActivities() | runServices();
            report();
            if (!changed) return;
        }
    }

    private boolean startActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(0, next);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) {
            open(s.intent, s.requestCode, top());
        }
        return !started.isEmpty();
    }

    private void open(Intent intent, int requestCode, Activity caller) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && !stack.isEmpty()) {
            Record r = stack.get(stack.size() - 1);
            r.permissions = intent;
            String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
            boolean granted = true;
            for (String n : names) granted &= app.checkSelfPermission(n) == PackageManager.PERMISSION_GRANTED;
            if (granted) answer(r);
            else out.println("permission request: " + String.join(", ", names) + " (answer: permission NAME grant|deny)");
            return;
        }
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            out.println("intent: " + describe(intent));
            String saved = calendars.save(intent);
            if (saved != null) out.println("calendar app: saved " + saved);
            return;
        }
        int launchMode;
        try {
            launchMode = pm.getActivityInfo(cn, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            out.println("intent (no such activity): " + describe(intent));
            return;
        }
        Record found = null;
        for (Record r : stack) {
            if (r.activity().getClass().getName().equals(cn.getClassName())) found = r;
        }
        Record existing = found;
        boolean top = existing != null && existing == stack.get(stack.size() - 1);
        if (existing != null && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (top && (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)))) {
            while (stack.get(stack.size() - 1) != existing) {
                Record r = stack.remove(stack.size() - 1);
                stop(r);
                guard(r.controller::destroy);
            }
            pause(existing);
            guard(() -> existing.controller.newIntent(intent));
            resume(existing);
            return;
        }
        Record below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) pause(below);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            out.println("start " + cls.getSimpleName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(cn));
            stack.add(new Record(c, requestCode >= 0 ? caller : null, intent));
            guard(c::setup);
        } catch (ClassNotFoundException e) {
            out.println("intent (class missing): " + describe(intent));
        }
        if (below != null) stop(below);
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record r = stack.get(i);
            if (!r.activity().isFinishing() && !r.activity().isDestroyed()) continue;
            stack.remove(i);
            changed = true;
            pause(r);
            out.println("finish " + r.activity().getClass().getSimpleName());
            if (r.caller != null) {
                ShadowActivity finished = shadowOf(r.activity());
                guard(() -> shadowOf(r.caller).receiveResult(r.request, finished.getResultCode(), finished.getResultIntent()));
            }
            if (!stack.isEmpty() && i == stack.size() && !atHome) resume(stack.get(stack.size() - 1));
            stop(r);
            if (!r.activity().isDestroyed()) guard(r.controller::destroy);
        }
        if (changed && stack.isEmpty()) out.println("(the app closed: home screen)");
        return changed;
    }

    private void pause(Record r) {
        if (r.resumed) guard(r.controller::pause);
        r.resumed = false;
    }

    private void stop(Record r) {
        pause(r);
        if (!r.stopped) guard(r.controller::stop);
        r.stopped = true;
    }

    private void resume(Record r) {
        if (r.stopped) guard(r.controller::restart);
        if (!r.resumed) guard(r.controller::resume);
        r.stopped = false;
        r.resumed = true;
    }

    /** Delivers the app's service commands in the order it sent them, with start ids given as it sent them. */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        List<Intent> started = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = next.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveService(next, 0);
                if (ri != null) cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
                out.println("service intent: " + describe(next));
                continue;
            }
            started.add(next);
            names.add(cn.getClassName());
            ids.add(++startId);
            lastStartIds.put(cn.getClassName(), startId);
        }
        for (int i = 0; i < started.size(); i++) {
            Intent intent = started.get(i);
            String name = names.get(i);
            int id = ids.get(i);
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                    services.put(name, c);
                    guard(c::create);
                }
                ServiceController<? extends Service> s = c;
                guard(() -> s.withIntent(intent).startCommand(0, id));
                if (stoppedSelf(c)) guard(services.remove(name)::destroy);
            } catch (ClassNotFoundException e) {
                out.println("service intent (class missing): " + describe(intent));
            }
        }
        boolean stopped = false;
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(next.getComponent() == null ? "" : next.getComponent().getClassName());
            if (c != null) guard(c::destroy);
            stopped = true;
        }
        services.values().removeIf(c -> {
            if (!stoppedSelf(c)) return false;
            guard(c::destroy);
            return true;
        });
        return !started.isEmpty() || stopped;
    }

    /** Whether the service stopped itself: stopSelf(), or stopSelf(id) with the last start id sent to it (an older id stops nothing). */
    private boolean stoppedSelf(ServiceController<? extends Service> c) {
        ShadowService s = shadowOf(c.get());
        if (!s.isStoppedBySelf()) return false;
        int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
        if (id <= 0 || id == lastStartIds.get(c.get().getClass().getName())) return true;
        ReflectionHelpers.setField(s, "selfStopped", false);
        ReflectionHelpers.setField(s, "stopSelfId", 0);
        ReflectionHelpers.setField(s, "stopSelfResultId", 0);
        return false;
    }

    /** Prints new toasts, dialogs, notifications (posted, changed, removed) and speech. */
    private void report() {
        Map<String, String> posted = new HashMap<>();
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            String key = n.getTag() + "#" + n.getId(), line = describe(n.getNotification());
            posted.put(key, line);
            if (!line.equals(notificationsSeen.get(key))) out.println("notification: " + line);
        }
        notificationsSeen.forEach((key, line) -> {
            if (!posted.containsKey(key)) out.println("notification removed: " + line);
        });
        notificationsSeen = posted;
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != speech) spoken = 0;
        speech = tts;
        for (List<String> said = tts == null ? Collections.emptyList() : shadowOf(tts).getSpokenTextList(); spoken < said.size(); spoken++) {
            out.println("speak: " + said.get(spoken));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            String text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
            out.println("toast: " + (text != null ? text : texts(toasts.get(toastsSeen).getView())));
        }
        Dialog d = showingDialog();
        if (d != null && dialogsSeen.add(d)) {
            List<String> texts = new ArrayList<>();
            for (View v : all(d.getWindow().getDecorView())) {
                if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
            }
            out.println("dialog: " + String.join(" | ", texts));
        }
    }

    /** The texts of a custom toast's view. */
    private static String texts(View v) {
        List<String> texts = new ArrayList<>();
        for (View c : v == null ? Collections.<View>emptyList() : all(v)) {
            if (c instanceof TextView) texts.add(((TextView) c).getText().toString());
        }
        return String.join(" ", texts);
    }

    private void guard(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | Error e) {
            out.println("crash: " + e);
            e.printStackTrace();
        }
    }

    // ---- finding views ----

    private Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The views of showing popup windows (drop-down lists, popup menus). */
    private static List<View> popups() {
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(android.view.WindowManagerGlobal.getInstance(), "mViews"));
        roots.removeIf(v -> !v.getClass().getName().startsWith("android.widget.PopupWindow") || !v.isShown());
        Collections.reverse(roots);
        return roots;
    }

    /** The shown views, those of popups and of a showing dialog first. */
    private List<View> visible() {
        List<View> result = new ArrayList<>();
        for (View popup : popups()) result.addAll(all(popup));
        Dialog d = showingDialog();
        if (d != null) result.addAll(all(d.getWindow().getDecorView()));
        if (top() != null) result.addAll(all(top().getWindow().getDecorView()));
        result.removeIf(v -> !v.isShown());
        return result;
    }

    private List<View> views(java.util.function.Predicate<View> which) {
        List<View> result = visible();
        result.removeIf(which.negate());
        return result;
    }

    /** root and the views below it, in drawing order, without closed drawers. */
    private static List<View> all(View root) {
        List<View> result = new ArrayList<>();
        if (closedDrawer(root)) return result;
        result.add(root);
        if (root instanceof ViewGroup) {
            for (int j = 0; j < ((ViewGroup) root).getChildCount(); j++) result.addAll(all(((ViewGroup) root).getChildAt(j)));
        }
        return result;
    }

    private static boolean closedDrawer(View v) {
        return v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) v.getParent()).isDrawerVisible(v);
    }

    /** A shown view whose id name, text or description is target. */
    public View find(String target) {
        for (View v : visible()) {
            if (target.equals(idName(v)) || (v instanceof TextView && target.equals(((TextView) v).getText().toString()))
                    || target.equals(String.valueOf(v.getContentDescription())) || clickSpanText(v, target)) {
                return v;
            }
        }
        return null;
    }

    private View need(String target) {
        View v = find(target);
        if (v == null) v = scrollToRow(target);
        if (v == null) throw new IllegalArgumentException("no such view on screen: " + target);
        return reach(v, target);
    }

    /** Whether a finger can touch v: while a dialog shows, only the dialog (and popups) take touches. */
    private boolean reachable(View v) {
        Dialog d = showingDialog();
        return d == null || v.getRootView() == d.getWindow().getDecorView() || popups().contains(v.getRootView());
    }

    private View reach(View v, String target) {
        if (!reachable(v)) throw new IllegalStateException("a dialog covers " + target);
        return v;
    }

    /** Scrolls the lists on screen row by row until a row shows target. */
    private View scrollToRow(String target) {
        for (View list : views(v -> (v instanceof RecyclerView || v instanceof AdapterView) && reachable(v))) {
            int count = list instanceof RecyclerView
                    ? (((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount())
                    : ((AdapterView<?>) list).getCount();
            for (int i = 0; i < count; i++) {
                if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(i);
                else ((AdapterView<?>) list).setSelection(i);
                guard(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));
                View v = find(target);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static boolean clickSpanText(View v, String target) {
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) return false;
        Spanned text = (Spanned) ((TextView) v).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(target)) return true;
        }
        return false;
    }

    private static boolean clickSpan(View v, String target) {
        if (!clickSpanText(v, target)) return false;
        Spanned text = (Spanned) ((TextView) v).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(target)) span.onClick(v);
        }
        return true;
    }

    /** What a finger on v's centre touches: the topmost view drawn over v there that takes taps (an overlay), else v. */
    private static View hit(View v, boolean longPress) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        List<View> drawn = all(v.getRootView());
        View hit = v;
        for (View o : drawn.subList(Math.max(0, drawn.indexOf(v)) + 1, drawn.size())) {
            o.getLocationOnScreen(at);
            if (o.isShown() && (longPress ? o.isLongClickable() : o.isClickable() || o.hasOnClickListeners())
                    && x >= at[0] && x < at[0] + o.getWidth() && y >= at[1] && y < at[1] + o.getHeight()) hit = o;
        }
        return hit;
    }

    /** Taps the view, or the nearest one around it that takes taps (a list row, a button); a disabled one takes it and does nothing. */
    private static void press(View v, boolean longPress) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (!x.isEnabled() && (x.isClickable() || x.hasOnClickListeners() || x.isLongClickable())) return;
            if (x.getParent() instanceof AdapterView && !(longPress ? x.isLongClickable() : x.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                if (!longPress) {
                    list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, x, pos, list.getItemIdAtPosition(pos));
                }
                return;
            }
            if (longPress ? x.isLongClickable() : (x.isClickable() || x.hasOnClickListeners())) {
                if (longPress) x.performLongClick();
                else x.performClick();
                return;
            }
        }
        if (!v.isEnabled()) return;
        if (longPress) v.performLongClick();
        else v.performClick();
    }

    private static Menu menuOf(View holder) {
        if (holder instanceof NavigationView) return ((NavigationView) holder).getMenu();
        if (holder instanceof BottomNavigationView) return ((BottomNavigationView) holder).getMenu();
        if (holder instanceof androidx.appcompat.widget.Toolbar) return ((androidx.appcompat.widget.Toolbar) holder).getMenu();
        return ((android.widget.Toolbar) holder).getMenu();
    }

    private MenuItem findItem(Menu menu, String target) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            if (target.equals(String.valueOf(item.getTitle())) || target.equals(idName(item.getItemId()))) return item;
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), target);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    // ---- printing ----

    private String idName(View v) {
        return idName(v.getId());
    }

    private String idName(int id) {
        if (id == View.NO_ID || id == 0) return null;
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private void dump(View v, int depth, List<String> lines) {
        if (!v.isShown() || closedDrawer(v)) return;
        String id = idName(v);
        if (id != null && app.getResources().getResourcePackageName(v.getId()).equals("android") && !(v instanceof TextView)) id = null;
        String cls = v.getClass().getName();
        boolean frame = v instanceof ViewGroup && (cls.startsWith("androidx.appcompat.widget.") || cls.startsWith("com.android.internal."));
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) line.append(" \"").append(t.getText()).append('"');
            else if (t instanceof EditText && t.getHint() != null) line.append(" hint \"").append(t.getHint()).append('"');
        } else if (v.getContentDescription() != null) {
            line.append(" (").append(v.getContentDescription()).append(')');
        }
        List<String> state = new ArrayList<>();
        if (!v.isEnabled()) state.add("disabled");
        if (v instanceof Checkable && ((Checkable) v).isChecked()) state.add("checked");
        if (v.isSelected()) state.add("selected");
        if (v instanceof EditText && v.isFocused()) state.add("focused");
        if (!state.isEmpty()) line.append(" [").append(String.join(",", state)).append(']');
        if (v instanceof MapView) line.append(mapViewState((MapView) v));
        boolean print = !frame && (id != null || line.length() > 0 || (v.isClickable() && !(v instanceof ViewGroup)));
        if (print) {
            lines.add("  ".repeat(depth) + (id != null ? id + " " : "") + v.getClass().getSimpleName() + line);
            depth++;
        }
        if (v instanceof androidx.appcompat.widget.Toolbar || v instanceof android.widget.Toolbar) {
            Menu menu = menuOf(v);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    lines.add("  ".repeat(depth) + "item " + (idName(item.getItemId()) == null ? "" : idName(item.getItemId()) + " ")
                            + "\"" + item.getTitle() + "\"" + (item.isChecked() ? " [checked]" : "") + (item.isEnabled() ? "" : " [disabled]"));
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth, lines);
        }
    }

    /** Title | text, whether it stays (ongoing) and what it opens. */
    private static String describe(android.app.Notification n) {
        Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
        List<String> texts = new ArrayList<>();
        for (String key : new String[]{android.app.Notification.EXTRA_TITLE, android.app.Notification.EXTRA_TEXT}) {
            if (n.extras.getCharSequence(key) != null) texts.add(n.extras.getCharSequence(key).toString());
        }
        return String.join(" | ", texts)
                + ((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "")
                + (opens == null ? "" : " opens " + (opens.getData() != null ? opens.getData() : opens.getComponent().getShortClassName()));
    }

    /** What a map view shows: its centre (lat,lon), scale and rotation, and where its location display puts the user (or that it hides the position). */
    private static String mapViewState(MapView map) {
        SpatialReference wgs84 = SpatialReferences.getWgs84();
        StringBuilder s = new StringBuilder();
        Viewpoint vp = map.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE);
        if (vp != null) {
            Point c = (Point) GeometryEngine.project(vp.getTargetGeometry(), wgs84);
            s.append(String.format(Locale.US, " centre %.6f,%.6f scale 1:%.0f rotation %.0f", c.getY(), c.getX(), vp.getTargetScale(), vp.getRotation()));
        }
        LocationDataSource.Location location = map.getLocationDisplay().getLocation();
        if (location == null || location.getPosition() == null || location.getPosition().isEmpty()) return s.append("; no location").toString();
        if (!map.getLocationDisplay().isShowLocation()) return s.append("; location hidden").toString();
        Point p = (Point) GeometryEngine.project(location.getPosition(), wgs84);
        Object floor = location.getAdditionalSourceProperties().get("floor");
        s.append(String.format(Locale.US, "; location %.6f,%.6f", p.getY(), p.getX()));
        if (floor != null) s.append(" floor ").append(floor);
        if (p.hasZ()) s.append(String.format(Locale.US, " height %.1f m", p.getZ()));
        return s.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) s.append(" to=").append(intent.getComponent().flattenToShortString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(' ').append(key.replaceFirst("^android\\.intent\\.extra\\.", "")).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return s.toString();
    }
}

