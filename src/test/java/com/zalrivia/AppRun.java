/*
 * Drives the whole app under Robolectric from system properties: run prepares the phone, launches
 * the launcher intent, then for each step calls perform, settle and shoot in that order. The stack
 * of Screen records mirrors the back stack. start pushes a screen and pauses its caller, finish
 * removes one and resumes the screen below with any result, and host drains Robolectric's queues
 * of started activities, finishing screens and started or stopped services. step is the one clock
 * tick: looper time, timer advertising, host, scan-state report, then printIfChanged, whose
 * lastTexts snapshot settle watches to decide the app has gone quiet. find and tap walk the view
 * tree the user would see, top dialog before top screen.
 */
package com.zalrivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsStandIn;
import stubs.TimerStandIn;

/**
 * Starts the app as Android starts it, under Robolectric: the manifest's Application, then the
 * LAUNCHER activity, then every activity the app starts. This class plays the Android host: it
 * starts and finishes activities, starts services and destroys them when stopped, hands results
 * back, runs time forward and delivers the alarms that fall due. It prints the texts each screen
 * shows whenever they change, and saves a PNG of the screen after each step under target/screens/.
 * It is the README's start command, not a test (the test run leaves it out).
 *
 * -Dactions plays a user's steps, separated by ';' (see the README for the verbs; bluetooth:on|off
 * switches the phone's Bluetooth); -Dbluetooth=off starts with the phone's Bluetooth off;
 * -Dtimer=<file> switches on the stand-in timer (stubs/TimerStandIn) in range, with the memory the
 * file gives: it advertises at each step of time while the app scans; -Dcontacts="Ann Lee=2012-03-04,Bo Park"
 * gives the phone those contacts (name=birthday), which the contact picker offers; -Dserver=<url>
 * is the race server the app talks to (the setting Prefs.getServer reads), by default the
 * stand-in's address http://127.0.0.1:8099/api.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the screen in front: push, peek and pop work there, and iteration
     * runs from top to bottom, so start's singleTask search meets the topmost instance first.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final File screens = new File("target/screens");
    /**
     * The last dump printIfChanged printed. It starts empty, so the first screen always counts as
     * a change, and settle compares it before and after each step.
     */
    private String lastTexts = "";
    /**
     * The latest toast already put in a dump. Robolectric keeps returning the latest toast, so
     * without this a toast would reappear in every later dump instead of only in the dump of the
     * step that showed it.
     */
    private String lastToast;
    /**
     * Prefixes each PNG name as two digits in order of steps, so the launch shot is 00.
     */
    private int shot;
    private ContactsStandIn contacts;
    /**
     * Set only between system() seeing a contact pick request and pick() answering it.
     */
    private Intent contactPick;   // the app's open request to the contact picker
    /**
     * Null unless -Dtimer is given; step checks this before advertising.
     */
    private TimerStandIn timer;
    /**
     * Keyed by service class name, so starting a running service again only sends it another start
     * command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Scan state seen at the previous step, so only transitions are printed.
     */
    private boolean scanning;

    private static class Screen {
        /**
         * Drives the activity's lifecycle: pause, stop, restart, resume, destroy, newIntent.
         */
        ActivityController<? extends Activity> controller;
        Intent requestIntent;   // set when the screen below started this one for a result
        Activity activity() { return controller.get(); }
    }

    @Test
    public void run() throws Exception {
        // The directory is made before listing, and old shots are deleted so numbering from 00
        // never mixes with an earlier session.
        screens.mkdirs();
        for (File f : screens.listFiles()) f.delete();
        // the phone's Bluetooth is on unless -Dbluetooth=off
        boolean bluetooth = !"off".equals(System.getProperty("bluetooth"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        // the phone's contacts: -Dcontacts="Ann Lee=2012-03-04,Bo Park" (name=birthday)
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // An unset property gives "", whose split is one blank entry that the isBlank check skips.
        // An entry with '=' gives a name and a birthday, and one without gives a null birthday.
        // The limit of 2 keeps any later '=' inside the birthday.
        for (String contact : System.getProperty("contacts", "").split(",")) {
            String[] nameBirthday = contact.split("=", 2);
            if (!contact.isBlank()) contacts.add(nameBirthday[0].trim(), nameBirthday.length > 1 ? nameBirthday[1].trim() : null);
        }
        // Mode 0 is a private preferences file. commit writes synchronously, so the value is in
        // place before the app's first read.
        app.getSharedPreferences("prefs", 0).edit().putString("server", System.getProperty("server", "http://127.0.0.1:8099/api")).commit();
        ShadowAlarmManager.setAutoSchedule(true);   // alarms go off as time passes
        // Loaded before launch so the app's first scan can already see the timer advertising.
        if (System.getProperty("timer") != null) timer = TimerStandIn.fromFile(new File(System.getProperty("timer")));

        // The launch intent names its component, so start uses it without resolving and the first
        // screen needs no caller.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== start: " + launch.getComponent().getClassName());
        start(launch, null);
        // Settling before the first shot lets the launcher screen start whatever it forwards to,
        // so the shot shows where the app lands.
        settle();
        shoot("start");

        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            // Trimming and skipping empties lets steps be spaced and a trailing ';' pass.
            action = action.trim();
            if (action.isEmpty()) continue;
            System.out.println("== " + action);
            perform(action);
            settle();
            shoot(action);
        }
    }

    // ---------------------------------------------------------------- the user's steps

    private void perform(String action) throws Exception {
        // Only the first colon splits verb from argument: "pick:10:30" gives verb "pick" and
        // argument "10:30".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "tap": tap(find(arg), false); break;
            case "longpress": tap(find(arg), true); break;
            case "type": {
                // The split limit of 2 lets the typed text contain '='. The part before '=' is any
                // key find accepts.
                String[] kv = arg.split("=", 2);
                ((EditText) find(kv[0])).setText(kv[1]);
                break;
            }
            case "select": {
                String[] kv = arg.split("=", 2);
                Spinner spinner = (Spinner) find(kv[0]);
                // Compares each item's String.valueOf with the text. There is no break, so with
                // duplicate labels the last match is selected, and with no match the selection
                // stays as it was.
                for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                    if (String.valueOf(spinner.getAdapter().getItem(i)).equals(kv[1])) spinner.setSelection(i);
                }
                break;
            }
            case "pick": pick(arg); break;
            case "menu": {
                Activity top = top();
                // Matches only visible items by exact title, the first one found, so a step cannot
                // press an action the user cannot see.
                MenuItem item = menuItem(top, arg);
                if (item == null) throw new AssertionError("no menu item " + arg);
                shadowOf(top).clickMenuItem(item.getItemId());
                break;
            }
            // Sends the navigation item's id, as a tap on the toolbar's up arrow does.
            case "up": shadowOf(top()).clickMenuItem(android.R.id.home); break;
            case "back": {
                // A showing dialog takes back before the screen under it, as on a device.
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            }
            case "pull": {
                // Needs a view whose id name is swipeRefresh. The listener is read from the
                // private mListener field by reflection. setRefreshing(true) runs first so the
                // spinner is up when the app's refresh code runs, as after a real pull.
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) find("swipeRefresh");
                Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
                break;
            }
            case "open": {
                // a file manager hands the app a file of its own through a content URI
                File file = new File(arg);
                // The URI's last segment is the file's name, encoded. The registered supplier
                // opens a fresh stream on the local file for each openInputStream on that URI.
                Uri uri = Uri.parse("content://files.stand-in/" + Uri.encode(file.getName()));
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new java.io.FileInputStream(file);
                    } catch (java.io.FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
                // This intent has no component, so start resolves it through the package manager.
                // If no activity of the app takes it, it goes to system().
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv");
                start(view, stack.peek());
                break;
            }
            case "wait": {
                // Worked: "wait:2.5" is 2500 ms, dt = max(100, 8) = 100, so 25 steps. "wait:3600"
                // is 3 600 000 ms, dt = 12 000, so 300 steps. A wait that is not a multiple of dt
                // overshoots by less than one step.
                long ms = (long) (Double.parseDouble(arg) * 1000);
                long dt = Math.max(100, ms / 300);   // a long wait in at most 300 steps
                for (long t = 0; t < ms; t += dt) step(dt);
                break;
            }
            case "bluetooth": {
                // as the system switches it: through the turning state, each change broadcast
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Any argument other than "on" switches Bluetooth off.
                boolean on = arg.equals("on");
                for (int state : on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                        : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
                    // The previous state is read before setState, so EXTRA_PREVIOUS_STATE carries
                    // the old value. Idling after each broadcast lets receivers handle the turning
                    // state before the final one.
                    Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapter.getState()).putExtra(BluetoothAdapter.EXTRA_STATE, state);
                    shadowOf(adapter).setState(state);
                    app.sendBroadcast(changed);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                break;
            }
            default: throw new AssertionError("unknown step " + action);
        }
    }

    /**
     * The view whose id name, text or hint is the given one: in the top dialog first, then in the
     * top screen.
     */
    private View find(String key) {
        // The dialog is searched first, so its buttons win over views of the same name behind it.
        Dialog dialog = topDialog();
        View v = dialog != null ? find(dialog.getWindow().getDecorView(), key) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), key);
        if (v == null) throw new AssertionError("nothing on screen is '" + key + "'");
        return v;
    }

    /**
     * Depth first, each node before its children. A hidden view is skipped with its whole subtree,
     * so only what is on screen matches.
     */
    private View find(View v, String key) {
        if (!v.isShown()) return null;
        // getResourceEntryName throws for ids that are not in the resources. The catch turns that
        // into "no match by id" and the search goes on to text.
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException noName) {
                // an id made at run time
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The hint is matched only when the text is empty, since only then is the hint on
            // screen.
            if (key.contentEquals(t.getText()) || (t.getText().length() == 0 && t.getHint() != null && key.contentEquals(t.getHint()))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * As a touch does: the nearest clickable view (the given one or a parent) takes the tap; a list
     * row is tapped through its list.
     */
    private void tap(View v, boolean longPress) {
        // Walks up from the found view until the parent is no longer a View, which is the window
        // root. At each level a parent list is checked before the child's own clickability, so a
        // clickable button inside a row takes the tap itself, while a plain text in a row becomes
        // an item click on the list.
        for (View child = v, parent; child.getParent() instanceof View; child = parent) {
            parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // The position comes from the row's view and the id from the adapter, as a real
                // item click passes them.
                int position = list.getPositionForView(child);
                long id = list.getAdapter().getItemId(position);
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, child, position, id);
                else list.performItemClick(child, position, id);
                return;
            }
            // A long press skips this check: it goes either to the list's long-click listener or
            // to the found view itself.
            if (!longPress && child.isClickable() && child.isEnabled()) {
                child.performClick();
                return;
            }
        }
        // Reached when nothing on the way up was clickable and no list was found.
        if (longPress) v.performLongClick();
        else v.performClick();
    }

    /**
     * Picks a contact in the open contact picker, or sets the picker of the top dialog (a date, a
     * time or a number); a date or time is confirmed too.
     */
    private void pick(String value) {
        Dialog dialog = topDialog();
        // An open contact pick request goes before any dialog.
        if (contactPick != null) {
            Uri picked = null;
            // Exact display-name match. With no match, picked stays null and the app gets
            // RESULT_OK with no data URI.
            try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] {value}, null)) {
                if (c.moveToFirst()) picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, c.getString(0));
            }
            // system() leaves the stack as it was for a pick, so the top screen is the one that
            // asked.
            shadowOf(top()).receiveResult(contactPick, Activity.RESULT_OK, new Intent().setData(picked));
            contactPick = null;
        } else if (dialog instanceof DatePickerDialog) {
            // Year, month and day separated by '-'. The month in the text is 1-based and
            // DatePickerDialog takes it 0-based, so 3 becomes 2. The positive button confirms, as
            // the user's OK does.
            String[] ymd = value.split("-");
            ((DatePickerDialog) dialog).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            ((DatePickerDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else if (dialog instanceof TimePickerDialog) {
            // Hours and minutes separated by ':', passed as given, then confirmed with the
            // positive button.
            String[] hm = value.split(":");
            ((TimePickerDialog) dialog).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
            ((TimePickerDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else {
            // A number is only set, not confirmed. The first NumberPicker found depth-first in the
            // dialog takes it.
            NumberPicker picker = findPicker(dialog.getWindow().getDecorView());
            picker.setValue(Integer.parseInt(value));
        }
    }

    private NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    private MenuItem menuItem(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (title == null || title.contentEquals(item.getTitle()))) return item;
        }
        return null;
    }

    /** The menu the action bar holds, as the app last prepared it. */
    private Menu menu(Activity activity) {
        // The menu is read from the toolbar view, so it is the menu the app last inflated and
        // prepared there.
        Toolbar bar = toolbar(activity.getWindow().getDecorView());
        return bar == null ? null : bar.getMenu();
    }

    private Toolbar toolbar(View v) {
        // A toolbar with no items is passed over, so an empty inner toolbar does not hide the one
        // that holds the actions.
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the host

    private Activity top() {
        return stack.peek().activity();
    }

    private Dialog topDialog() {
        // The list may hold dialogs that are no longer showing. Scanning from the end returns the
        // most recently shown one still on screen.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Lets the app run: time goes on in steps of 0.1 s until 3 s pass with no change. */
    private void settle() throws Exception {
        String before;
        // Counts consecutive 100 ms steps with unchanged texts, and any change resets it. Worked:
        // a change at the 5th step and none after takes 5 + 30 = 35 steps, 3.5 s of app time.
        int quiet = 0;
        do {
            before = lastTexts;
            step(100);
            quiet = before.equals(lastTexts) ? quiet + 1 : 0;
        } while (quiet < 30);
    }

    private void step(long ms) throws Exception {
        // Looper time runs first so work the app posted is done before the timer, host and dump
        // look at the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(10);   // for the app's own background threads
        if (timer != null) timer.advertise();
        host();
        // Scanning is judged by LE scan callbacks still registered with the Bluetooth adapter's
        // shadow.
        boolean nowScanning = !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
        // The assignment inside the expression updates scanning only when the state changed.
        if (nowScanning != scanning) System.out.println("-- bluetooth: " + ((scanning = nowScanning) ? "LE scan started" : "LE scan stopped"));
        printIfChanged();
    }

    private void host() throws Exception {
        // Passes repeat until one changes nothing, because starting or finishing a screen or
        // service can start more of either.
        for (boolean changed = true; changed; ) {
            changed = false;
            // Robolectric hands the started intents back last first
            List<Intent> started = new ArrayList<>();
            // Inserting at the front restores the order in which the app started them.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) {
                start(next, stack.peek());
                changed = true;
            }
            // A copy, because finish removes from the stack while it is walked.
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing()) {
                    finish(s);
                    changed = true;
                }
            }
            // The update clause marks a change for each intent handled.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
                ServiceController<? extends Service> running = services.get(i.getComponent().getClassName());
                if (running == null) {
                    // Built with the intent and created once, on the first start only.
                    running = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                    services.put(i.getComponent().getClassName(), running);
                    System.out.println("-- service " + running.get().getClass().getSimpleName() + " started");
                }
                // Every start, the first included, delivers a start command, with flags 0 and
                // start id 1.
                running.startCommand(0, 1);
            }
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) changed |= stopped(i.getComponent().getClassName());
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                // Covers services that stopped themselves as well as those stopped through
                // stopService.
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) changed |= stopped(e.getKey());
            }
            // Runs callbacks posted by the lifecycle calls above before the next pass checks the
            // queues again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent, Screen caller) throws Exception {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved here. Intents no activity takes, or only another
        // package's activity takes, are shown by system() instead of as a screen.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                system(intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // Clearing the task destroys every screen, so there is no caller to pause or to return a
        // result to.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy();
            caller = null;
        }
        // Iteration goes from the top down. Screens above the running instance are destroyed and
        // get no result back.
        for (Screen s : stack) {
            // singleTask: the running one gets the intent and comes to the top
            if (s.activity().getClass() == cls && "singleTask".equals(launchMode(cls))) {
                while (stack.peek() != s) {
                    stack.pop().controller.pause().stop().destroy();
                }
                s.controller.newIntent(intent);
                s.controller.restart().resume();
                return;
            }
        }
        Screen screen = new Screen();
        if (caller != null) {
            // filterEquals compares action, data, type, class, package and categories, not extras.
            // A matching pending request is consumed and kept, so finish can return the result to
            // this caller.
            ShadowActivity.IntentForResult forResult = shadowOf(caller.activity()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(caller.activity()).getNextStartedActivityForResult();
                screen.requestIntent = forResult.intent;
            }
            caller.controller.pause().stop();
        }
        // setup takes the new activity through create, start and resume, and makes it visible.
        screen.controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(screen);
        System.out.println("-- screen " + cls.getSimpleName());
    }

    /**
     * Returns true only when a running service was destroyed, so a stop request for an unknown or
     * already stopped service does not count as a change.
     */
    private boolean stopped(String service) {
        ServiceController<? extends Service> running = services.remove(service);
        if (running != null) {
            running.destroy();
            System.out.println("-- service " + service.substring(service.lastIndexOf('.') + 1) + " stopped");
        }
        return running != null;
    }

    private String launchMode(Class<?> cls) throws Exception {
        // Only singleTask is told apart; every other launch mode is handled as standard.
        int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        return mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK ? "singleTask" : "standard";
    }

    private void finish(Screen done) {
        // Only the top screen is resumed, so only it is paused. A screen finishing from below
        // neither resumes the one under it nor hands back a result.
        boolean wasTop = stack.peek() == done;
        stack.remove(done);
        System.out.println("-- closed " + done.activity().getClass().getSimpleName());
        if (wasTop) done.controller.pause();
        done.controller.stop().destroy();
        if (stack.isEmpty() || !wasTop) return;
        Screen below = stack.peek();
        if (done.requestIntent != null) {
            // The result code and data are those the finishing activity set, taken from its
            // shadow.
            shadowOf(below.activity()).receiveResult(done.requestIntent,
                    shadowOf(done.activity()).getResultCode(), shadowOf(done.activity()).getResultIntent());
        }
        below.controller.restart().resume();
    }

    /** What the system shows for an intent no screen of the app takes. */
    private void system(Intent intent) throws Exception {
        // Every requested permission is granted. The pending request for a result is the
        // permission request the app made, so its request code is passed back. new int[n] is all
        // zeros, which is PERMISSION_GRANTED for each name.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // the user allows what the app asks for
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("-- system: permissions " + String.join(", ", names) + " allowed");
            shadowOf(app).grantPermissions(names);
            ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
            int[] granted = new int[names.length];
            top().onRequestPermissionsResult(request.requestCode, names, granted);
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // The chooser carries the real share intent in EXTRA_INTENT. An attached stream is
            // read back through the content resolver as the receiving app would, copied under the
            // URI's last path segment, and printed as UTF-8.
            Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("-- share chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\": "
                    + share.getAction() + " " + share.getType() + " " + stream);
            if (stream != null) {
                byte[] bytes;
                try (InputStream in = app.getContentResolver().openInputStream(stream)) {
                    bytes = in.readAllBytes();
                }
                File copy = new File("target/shared", stream.getLastPathSegment());
                copy.getParentFile().mkdirs();
                Files.write(copy.toPath(), bytes);
                System.out.println("-- read back through the URI (copied to " + copy + "):");
                System.out.print(new String(bytes, StandardCharsets.UTF_8));
            }
        } else if (Intent.ACTION_PICK.equals(intent.getAction()) && ContactsContract.Contacts.CONTENT_URI.equals(intent.getData())) {
            // The pending request is consumed so a later start cannot match it against another
            // intent. The saved intent marks the picker open until pick answers it.
            shadowOf(top()).getNextStartedActivityForResult();
            contactPick = intent;
            StringBuilder names = new StringBuilder();
            try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                while (c.moveToNext()) names.append(names.length() > 0 ? ", " : "").append(c.getString(0));
            }
            System.out.println("-- system: contact picker: " + names);
        } else {
            // Any other intent is only reported; the app's screens stay as they are.
            System.out.println("-- system: " + intent);
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    private void printIfChanged() {
        // An empty stack means no screen is in front, so there is nothing to show.
        if (stack.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        Menu menu = menu(top());
        if (menu != null) {
            sb.append("  menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) sb.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            sb.append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            sb.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            sb.append("  toast: ").append(toast).append('\n');
        }
        String texts = sb.toString();
        // Printing and updating lastTexts together is what settle's comparison relies on.
        if (!texts.equals(lastTexts)) {
            lastTexts = texts;
            System.out.print("-- " + top().getClass().getSimpleName() + " shows:\n" + texts);
        }
    }

    private void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        // A spinner shows only its selected item in angle brackets, and its children are not
        // walked.
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            sb.append("  <").append(item).append(">\n");
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // Worked: a checked box reads "  [x] Label". An empty field with hint Name reads "
            // [(Name)]". A plain TextView with no text is left out.
            if (v instanceof CheckBox) sb.append("  [").append(((CheckBox) v).isChecked() ? 'x' : ' ').append("] ").append(text).append('\n');
            else if (v instanceof EditText) sb.append("  [").append(text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : text).append("]\n");
            else if (!text.isEmpty()) sb.append("  ").append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    private void shoot(String label) throws Exception {
        if (stack.isEmpty()) return;   // the app runs in the background
        View decor = top().getWindow().getDecorView();
        // A window not laid out yet has zero width or height. Clamping to 1 keeps createBitmap
        // from failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims the screen by about half behind the dialog, as the system's
            // dim does.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog. Worked: a 720 px wide bitmap and a 600 px dialog translate by
            // 60.
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // Runs of characters other than letters and digits become '_': shot 3 of "tap:Save" gives
        // "03-tap_Save.png".
        String name = String.format("%02d-%s.png", shot++, label.replaceAll("[^A-Za-z0-9]+", "_"));
        // Names over 60 characters keep their first 56 plus ".png", exactly 60.
        File file = new File(screens, name.length() > 60 ? name.substring(0, 56) + ".png" : name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- saved " + file);
    }
}
