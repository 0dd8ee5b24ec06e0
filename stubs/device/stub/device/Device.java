package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone. Under Robolectric it boots the app from its manifest as a phone does (its content
 * providers, the Application, then the launcher activity), then reads commands from standard input and prints, after
 * each, the windows of the top screen (topmost first) and the toasts shown meanwhile. It knows nothing of the app
 * beyond its manifest and does what a phone's system does: the back stack and lifecycle, touch (a tap goes to the
 * nearest clickable view, pressed during the click), the Back key, runtime-permission dialogs, the system pickers,
 * services, notifications, the keystore. A crash ends it, as it ends an app; the native WebRTC library that calls
 * need is the host's, and its absence is reported without ending the app. Commands: see {@link #USAGE}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi",
        shadows = {DeviceWebView.Feature.class, DeviceWebView.Compat.class, DeviceMedia.class,
                DeviceMedia.Pictures.class, DeviceMedia.Metadata.class, DeviceMedia.Tracks.class},
        instrumentedPackages = "androidx.webkit")
public class Device {
    static final String USAGE = "? commands: show | tap <id-name|text|description> | longtap <target> | "
            + "type <id-name|hint> <text> | enter <id-name|hint> | scroll [id-name] [up] | back | home | launch | "
            + "allow | deny | pick <file>... | cancel | notifications | wait <ms> | quit   (\\n in a text: a line break)";

    /** What the device cannot do as asked (nothing to tap, no such field): it says so and the app goes on. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    /** An activity on the back stack, how it was started and where it is in its lifecycle. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;
        final List<Object[]> results = new ArrayList<>();
        boolean resumed;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A system picker opened for a result, waiting for pick or cancel. */
    private static final class Picker {
        final Screen caller;
        final int requestCode;
        final Intent intent;

        Picker(Screen caller, int requestCode, Intent intent) {
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<>());
    private final PrintStream out = System.out;
    private Application app;
    private ShadowActivity anyShadow;
    private Picker picker;
    private Screen permissionScreen;
    private ShadowActivity.PermissionsRequest permission;
    private boolean inBackground;
    private int toastsSeen;
    private int startId;

    public static void main(String[] args) {
        // Any thread's crash ends the app, as on a phone (after the app's own handler, which chains to this one).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // A missing native WebRTC library on any thread prints only a host line, and that
            // thread's work ends there while the app goes on. On a phone, an UnsatisfiedLinkError
            // or NoClassDefFoundError that nothing catches ends the app.
            if (hostMissing(error)) {
                System.out.println(hostLine(error));
                return;
            }
            error.printStackTrace();
            System.out.println("!! crash: " + describe(error));
            System.out.flush();
            Runtime.getRuntime().halt(1);
        });
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.err; // the phone's log (logcat) goes to standard error
        DeviceKeyStore.install();
        DeviceMedia.install();
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            // The content providers the manifest declares start with the app, as on a phone.
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
            launchFromIcon();
            settle();
        } catch (Throwable e) {
            crash(e);
        }
        for (String line; (line = in.readLine()) != null; ) {
            line = line.replaceFirst("^\\s+", "").replaceFirst("\r$", "");
            if (line.trim().isEmpty()) continue;
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? "" : line.substring(space + 1);
            if (command.equals("quit")) return;
            try {
                command(command, argument);
            } catch (Refused refused) {
                out.println("! " + refused.getMessage());
            } catch (Throwable e) {
                crash(e);
            }
            try {
                settle();
            } catch (Throwable e) {
                crash(e);
            }
            show();
            toasts();
        }
    }

    private void command(String command, String argument) throws Exception {
        String target = argument.trim().replace("\\n", "\n");
        boolean system = permission != null || picker != null;
        switch (command) {
            case "show":
                return;
            case "wait":
                idle(Long.parseLong(argument.trim()));
                return;
            case "notifications":
                notifications();
                return;
            case "back":
                back();
                return;
            case "allow":
            case "deny":
                answerPermission(command.equals("allow"));
                return;
            case "pick":
                pick(target.isEmpty() ? new String[0] : target.split("\\s+"));
                return;
            case "cancel":
                answerPicker(Activity.RESULT_CANCELED, null);
                return;
            case "home":
                home();
                return;
            case "launch":
                launchFromIcon();
                return;
            default:
                break;
        }
        if (system) throw new Refused("the system's " + (picker != null ? "picker" : "permission dialog")
                + " is in front: " + (picker != null ? "pick <file>... or cancel" : "allow or deny"));
        switch (command) {
            case "tap":
                tap(target);
                break;
            case "longtap":
                longTap(target);
                break;
            case "type":
                type(argument);
                break;
            case "enter":
                enter(target);
                break;
            case "scroll":
                scroll(target);
                break;
            case "rotate":
                rotate();
                break;
            default:
                out.println(USAGE);
        }
    }

    // ---- crashes -------------------------------------------------------------------------------------------------

    /** A crash on the main thread goes to the thread's handler, as on a phone: the app's, then the device's, which ends it. */
    private void crash(Throwable e) {
        // Unlike on a phone, a failure caused by the missing host library returns here. The
        // command or lifecycle step that threw is cut short, but the app and the command loop go
        // on.
        if (hostMissing(e)) {
            out.println(hostLine(e));
            return;
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) handler.uncaughtException(Thread.currentThread(), e);
        out.println("!! crash: " + describe(e));
        out.flush();
        Runtime.getRuntime().halt(1);
    }

    /**
     * LiveKit's native WebRTC library, which this machine lacks (the library or one of its native methods, or a later
     * use of its classes); the app's own native libraries are not the host's.
     */
    static boolean hostMissing(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if ((t instanceof UnsatisfiedLinkError || t instanceof NoClassDefFoundError) && String.valueOf(t.getMessage())
                    .matches("(?s).*(\\bio[./]livekit[./]|\\borg[./]webrtc[./]|jingle_peerconnection).*")) {
                return true;
            }
        }
        return false;
    }

    static String hostLine(Throwable e) {
        return "!! host: native WebRTC absent (" + where(e) + ")";
    }

    /** The app's frame nearest to the failure: where it called into LiveKit (past the JDK, Android and the library's own). */
    static String where(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        for (Throwable t : new Throwable[]{root, e}) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (!frame.getClassName().matches("(java|javax|jdk|sun|kotlin|kotlinx|android|androidx|dalvik|com\\.android"
                        + "|io\\.livekit|livekit|dagger|org\\.webrtc|org\\.robolectric|org\\.junit|stub)\\..*")) {
                    return frame.toString();
                }
            }
        }
        return String.valueOf(root.getMessage());
    }

    static String describe(Throwable e) {
        StringBuilder b = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e) b.append("; caused by ");
            b.append(t);
            if (t.getStackTrace().length > 0) b.append(" at ").append(t.getStackTrace()[0]);
        }
        return b.toString();
    }

    // ---- the back stack and lifecycle ---------------------------------------------------------------------------

    private Screen top() {
        return stack.peekFirst();
    }

    /** The app's icon: its task comes to the front, or the launcher activity starts a new one. */
    private void launchFromIcon() throws Exception {
        inBackground = false;
        if (!stack.isEmpty()) return;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app.getPackageName(), info.activityInfo.name);
        start(launcher, null, -1);
    }

    /** The Home key: the app goes to the background, its top screen paused and stopped. */
    private void home() {
        Screen top = top();
        if (top != null) {
            pause(top);
            stop(top);
        }
        // An app in the background stays in memory here until launch brings it back, whereas a
        // phone may kill its process meanwhile.
        inBackground = true;
    }

    /** Turns the phone a quarter: the top screen takes the new configuration now, the others when they come back. */
    private void rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        if (top() != null) turn(top());
    }

    /** A screen is recreated in the phone's configuration and brought back to where it was, unless it handles the change. */
    private void turn(Screen screen) {
        Configuration turned = app.getResources().getConfiguration();
        Activity activity = screen.activity();
        int handled = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        int changes;
        try {
            changes = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).configChanges;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((changes & handled) == handled) {
            screen.controller.configurationChange(turned);
        } else {
            activity.getResources().updateConfiguration(turned, activity.getResources().getDisplayMetrics());
            screen.controller.recreate();
        }
        anyShadow = shadowOf(screen.activity());
    }

    /** Starts an activity of the app as the system does, by its flags and the manifest's launch mode. */
    private void start(Intent intent, Screen caller, int requestCode) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // Only the singleTop and singleTask launch modes are read. A singleInstance activity is
        // treated as standard, so it is pushed onto this one stack instead of going into a task of
        // its own as on a phone. FLAG_ACTIVITY_NO_HISTORY and task affinity are not read either.
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        inBackground = false;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : new ArrayList<>(stack)) close(screen, false);
        }
        Screen existing = null;
        for (Screen screen : stack) {
            if (screen.activity().getComponentName().equals(intent.getComponent()) && !screen.activity().isFinishing()) {
                existing = screen;
                break;
            }
        }
        if (existing != null && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask)) {
            while (top() != existing) close(top(), false);
            if (singleTop || singleTask) {
                newIntent(existing, intent);
                return;
            }
            close(existing, false);
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            if (top() != null) pause(top());
            stack.remove(existing);
            stack.addFirst(existing);
            newIntent(existing, intent);
            return;
        } else if (singleTop && existing != null && existing == top()) {
            newIntent(existing, intent);
            return;
        }
        Screen below = top();
        if (below != null) pause(below);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), caller, requestCode);
        anyShadow = shadowOf(screen.activity());
        stack.addFirst(screen);
        // setup() step by step: where the host's native library is missing, the screen goes on with what it built.
        ActivityController<? extends Activity> c = screen.controller;
        // Each lifecycle step is tried on its own. When one step fails because the host library is
        // missing, the later steps still run and the screen is marked resumed. On a phone, that
        // failure would end the app before the screen appears.
        for (Runnable step : new Runnable[]{c::create, c::start, () -> c.postCreate(null), c::resume, c::visible,
                () -> c.topActivityResumed(true)}) {
            try {
                step.run();
            } catch (Throwable e) {
                crash(e);
            }
        }
        screen.resumed = true;
        if (below != null && !below.activity().isFinishing()) stop(below);
    }

    private void newIntent(Screen screen, Intent intent) {
        pause(screen);
        screen.controller.newIntent(intent);
    }

    private void pause(Screen screen) {
        if (!screen.resumed) return;
        screen.resumed = false;
        screen.controller.topActivityResumed(false).pause();
    }

    private void stop(Screen screen) {
        if (screen.stopped) return;
        screen.stopped = true;
        screen.controller.stop();
    }

    /** Brings the top screen back: in the phone's configuration, restarted if stopped, its waiting results delivered, resumed. */
    private void resumeTop() {
        Screen screen = top();
        if (screen.activity().getResources().getConfiguration().orientation
                != app.getResources().getConfiguration().orientation) {
            turn(screen);
        }
        if (screen.stopped) {
            screen.stopped = false;
            screen.controller.restart();
        }
        for (Object[] result : screen.results) {
            shadowOf(screen.activity()).callOnActivityResult((int) result[0], (int) result[1], (Intent) result[2]);
        }
        screen.results.clear();
        screen.resumed = true;
        screen.controller.resume().topActivityResumed(true);
    }

    /**
     * Removes a screen that finished (or that the system closes): its result goes to its caller. A finished top
     * screen is paused, the one below comes back, then the finished one stops, as on a phone.
     */
    private void close(Screen screen, boolean bringBack) {
        boolean wasTop = screen == top();
        pause(screen);
        stack.remove(screen);
        if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
            ShadowActivity shadow = shadowOf(screen.activity());
            screen.caller.results.add(new Object[]{screen.requestCode, shadow.getResultCode(), shadow.getResultIntent()});
        }
        if (bringBack && wasTop && top() != null && !inBackground && permission == null && picker == null
                && !top().activity().isFinishing()) {
            resumeTop();
        }
        if (!screen.activity().isDestroyed()) {
            if (!screen.activity().isFinishing()) screen.activity().finish();
            stop(screen);
            screen.controller.destroy();
        }
    }

    /** Starts what was started, closes what finished, answers what the system answers, until nothing changes. */
    private void settle() throws Exception {
        idleMain();
        boolean changed = true;
        while (changed) {
            changed = startActivities() | startServices() | closeFinished() | askPermission();
            Screen top = top();
            if (top != null && !top.resumed && !inBackground && permission == null && picker == null
                    && !top.activity().isFinishing()) {
                resumeTop();
                changed = true;
            }
            idleMain();
        }
    }

    private boolean startActivities() throws Exception {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while (anyShadow != null && (next = anyShadow.getNextStartedActivityForResult()) != null) started.add(next);
        for (ShadowActivity.IntentForResult s : started) {
            Intent intent = s.intent;
            // A chooser shows no list of apps here: its inner intent is handled at once, where a
            // phone first lets the user choose among the apps that can take it.
            Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            if (inner != null && isPicker(inner)) {
                picker = new Picker(top(), s.requestCode, inner);
                if (top() != null) {
                    pause(top());
                    stop(top());
                }
                continue;
            }
            // The permission request's own screen: the permission dialog answers it, through onRequestPermissionsResult.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                // An intent that resolves to no activity, or to another package, opens nothing
                // here. It is only printed, and if a result was asked for, RESULT_CANCELED is
                // queued for the top screen at once. On a phone the other app would open, or
                // startActivity would throw ActivityNotFoundException when nothing resolves.
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    out.println("(opens in another app: " + intent + ")");
                    if (s.requestCode >= 0 && top() != null) {
                        top().results.add(new Object[]{s.requestCode, Activity.RESULT_CANCELED, null});
                    }
                    continue;
                }
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            start(intent, top(), s.requestCode);
        }
        return !started.isEmpty();
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (Screen screen : new ArrayList<>(stack)) {
            if (screen.activity().isFinishing() || screen.activity().isDestroyed()) {
                close(screen, true);
                changed = true;
            }
        }
        return changed;
    }

    /** The app's own services: created and started when started, destroyed when stopped (by the app or by themselves). */
    private boolean startServices() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            // Service intents that name no component, or that name a service of another package,
            // are dropped here without effect, where a phone would start the other package's
            // service.
            if (name == null || !app.getPackageName().equals(app.getPackageManager().getServiceInfo(name, 0).packageName)) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Start ids come from one counter shared by all services, and the flags are always 0.
            // A phone counts each service's starts on its own, from 1.
            service.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
            changed = true;
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    // ---- the system's dialogs and pickers -------------------------------------------------------------------------

    private boolean askPermission() {
        Screen top = top();
        if (top == null || permission != null) return false;
        ShadowActivity.PermissionsRequest request = shadowOf(top.activity()).getLastRequestedPermission();
        // Each request gets its dialog again while its permissions are not all granted. Android's
        // automatic denial after repeated refusals is not modelled.
        if (request == null || !answeredRequests.add(request)) return false;
        boolean granted = true;
        for (String name : request.requestedPermissions) {
            granted &= app.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
        }
        permission = request;
        permissionScreen = top;
        if (granted) {
            answerPermission(true);
        } else {
            pause(top);
        }
        return true;
    }

    private void answerPermission(boolean allow) {
        if (permission == null) throw new Refused("no permission request is waiting");
        String[] names = permission.requestedPermissions;
        int[] results = new int[names.length];
        // One answer grants or denies every requested permission together. A phone asks for each
        // permission group in turn, so the user may allow some and deny others.
        if (allow) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Activity activity = permissionScreen.activity();
        int requestCode = permission.requestCode;
        permission = null;
        permissionScreen = null;
        activity.onRequestPermissionsResult(requestCode, names, results);
    }

    private static boolean isPicker(Intent intent) {
        String action = String.valueOf(intent.getAction());
        return action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)
                || action.equals(Intent.ACTION_PICK) || action.equals("android.provider.action.PICK_IMAGES")
                || action.equals("androidx.activity.result.contract.action.PICK_IMAGES");
    }

    /** The picker hands the app content URIs for these files of this machine. */
    private void pick(String[] paths) throws Exception {
        if (picker == null) throw new Refused("no picker is open");
        if (paths.length == 0) throw new Refused("pick <file>...");
        boolean many = picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                || picker.intent.hasExtra("android.provider.extra.PICK_IMAGES_MAX");
        if (paths.length > 1 && !many) throw new Refused("this picker takes one file");
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = null;
        for (String path : paths) {
            // The picker shows no list and applies no filter from the intent's type: the files are
            // named by their paths on this machine and handed to the app as content URIs.
            Uri uri = DeviceFiles.offer(new File(path));
            if (result.getData() == null) result.setData(uri);
            if (clip == null) clip = ClipData.newRawUri(null, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        if (many) result.setClipData(clip);
        answerPicker(Activity.RESULT_OK, result);
    }

    private void answerPicker(int resultCode, Intent result) {
        if (picker == null) throw new Refused("no picker is open");
        if (picker.caller != null && picker.requestCode >= 0) {
            picker.caller.results.add(new Object[]{picker.requestCode, resultCode, result});
        }
        picker = null;
    }

    // ---- input ------------------------------------------------------------------------------------------------------

    /** The windows of the top screen, topmost first: its popups and dialogs above its own window. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Screen top = top();
        if (top == null || inBackground) return windows;
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root == null || root.getVisibility() != View.VISIBLE) continue;
            // The screen's own window is beneath its dialogs and popups, even those shown while it was being created.
            if (root == top.activity().getWindow().peekDecorView()) windows.add(root);
            else if (activityOf(root.getContext()) == top.activity()) windows.add(0, root);
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A window that takes every touch (a dialog, a popup), so nothing below it can be reached. */
    private boolean modal(View root) {
        Screen top = top();
        if (top != null && root == top.activity().getWindow().peekDecorView()) return false;
        ViewGroup.LayoutParams params = root.getLayoutParams();
        return !(params instanceof WindowManager.LayoutParams)
                || (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
    }

    /** Shown on the screen: visible, and not scrolled or clipped out of sight. */
    private static boolean onScreen(View view) {
        if (!view.isShown()) return false;
        return view.getRootView().getWidth() == 0 || view.getGlobalVisibleRect(new Rect());
    }

    /**
     * The views on screen that match, in the topmost window that has any, by the first test that finds one; refused
     * when a dialog or popup above covers them.
     */
    private List<View> locateAll(String what, List<Predicate<View>> tests) {
        List<View> windows = windows();
        for (int w = 0; w < windows.size(); w++) {
            for (Predicate<View> test : tests) {
                List<View> found = new ArrayList<>();
                collect(windows.get(w), test, found);
                if (found.isEmpty()) continue;
                for (int above = 0; above < w; above++) {
                    if (modal(windows.get(above))) {
                        throw new Refused(what + " is behind " + windowName(windows.get(above)) + " (back closes it)");
                    }
                }
                return found;
            }
        }
        return List.of();
    }

    private View locate(String what, List<Predicate<View>> tests) {
        List<View> found = locateAll(what, tests);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (!view.isShown()) return;
        if (onScreen(view) && test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), test, found);
        }
    }

    private static View find(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        collect(view, test, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views a target names (id-name, text, content description): those a touch there would act on come first. */
    private List<View> targets(String given, boolean longPress) {
        // "name#N": the N-th of several views that match, in screen order (rows of a list).
        Matcher nth = Pattern.compile("(.+)#([0-9]+)").matcher(given);
        String target = nth.matches() ? nth.group(1) : given;
        List<View> found = new ArrayList<>(locateAll(target, List.of(v -> target.equals(idName(v)),
                v -> v instanceof TextView && target.contentEquals(((TextView) v).getText()),
                v -> v.getContentDescription() != null && target.contentEquals(v.getContentDescription()))));
        if (nth.matches()) {
            int n = Integer.parseInt(nth.group(2));
            return n >= 1 && n <= found.size() ? List.of(found.get(n - 1)) : List.of();
        }
        found.sort((a, b) -> Boolean.compare(handler(b, longPress) != null, handler(a, longPress) != null));
        return found;
    }

    /**
     * Where a touch on the view lands: the nearest (long-)clickable view, or the item of a list that holds it; the item
     * a dropdown shows is the dropdown, which opens its list of choices.
     */
    private static View handler(View view, boolean longPress) {
        for (View v = view; v != null; v = parentView(v)) {
            if (longPress ? v.isLongClickable() : v.isClickable()) return v;
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) return v;
        }
        return null;
    }

    /** A tap: the touch goes to the nearest clickable view at that place, pressed while it clicks. */
    private void tap(String target) {
        List<View> found = targets(target, false);
        if (found.isEmpty()) {
            if (tapSpan(target)) return;
            throw new Refused("nothing to tap: " + target);
        }
        View v = handler(found.get(0), false);
        if (v == null) throw new Refused("not clickable: " + target);
        if (v.getParent() instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            return;
        }
        if (!v.isEnabled()) throw new Refused("disabled: " + target);
        // A tap is a direct performClick between two setPressed calls, with no MotionEvents.
        // OnTouchListeners, onTouchEvent overrides and gesture detectors never see it, unlike with
        // a real finger.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    /** A long press: on the nearest long-clickable view. */
    private void longTap(String target) {
        List<View> found = targets(target, true);
        if (found.isEmpty()) throw new Refused("nothing to tap: " + target);
        View v = handler(found.get(0), true);
        if (v == null) throw new Refused("not long-clickable: " + target);
        if (v.getParent() instanceof AdapterView && !v.isLongClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
            if (listener != null) listener.onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
            return;
        }
        if (!v.isEnabled()) throw new Refused("disabled: " + target);
        v.setPressed(true);
        v.performLongClick();
        v.setPressed(false);
    }

    private static View parentView(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /** A link inside a text (a clickable span whose text is the target). */
    private boolean tapSpan(String target) {
        for (View window : windows()) {
            View found = find(window, v -> span(v, target) != null);
            if (found != null) {
                span(found, target).onClick(found);
                return true;
            }
        }
        return false;
    }

    private static ClickableSpan span(View view, String target) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return null;
        Spanned text = (Spanned) ((TextView) view).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (target.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) return span;
        }
        return null;
    }

    /** A text field by its id-name or its hint. */
    private TextView field(String name) {
        return (TextView) locate(name, List.of(
                v -> editable(v) && name.equals(idName(v)),
                v -> editable(v) && ((TextView) v).getHint() != null
                        && name.contentEquals(((TextView) v).getHint())));
    }

    /** Types into a field: the field is the longest leading part that names one; the rest is the text, as typed. */
    private void type(String argument) {
        for (int end = argument.length(); end > 0; end--) {
            if (end < argument.length() && argument.charAt(end) != ' ') continue;
            TextView field = field(argument.substring(0, end).trim());
            if (field == null) continue;
            String text = end < argument.length() ? argument.substring(end + 1).replace("\\n", "\n") : "";
            typeInto(field, argument.substring(0, end).trim(), text);
            return;
        }
        // No field named: the only text field of the top window, as a user taps it and types.
        List<View> windows = windows();
        List<View> fields = new ArrayList<>();
        if (!windows.isEmpty()) collect(windows.get(0), Device::editable, fields);
        if (fields.size() != 1) throw new Refused("no text field: " + argument);
        typeInto((TextView) fields.get(0), "the text field", argument.replace("\\n", "\n"));
    }

    private static boolean editable(View view) {
        return view instanceof TextView && ((TextView) view).onCheckIsTextEditor();
    }

    private static void typeInto(TextView field, String name, String text) {
        if (!field.isEnabled()) throw new Refused("disabled: " + name);
        field.requestFocus();
        // The whole text replaces the field's content in one setText call, with no keyboard
        // InputConnection. TextWatchers therefore see one change rather than one change per key.
        field.setText(text);
        if (field instanceof EditText) ((EditText) field).setSelection(field.length());
    }

    /** The keyboard's action key on a field. */
    private void enter(String name) {
        TextView field = field(name);
        if (field == null) throw new Refused("no text field: " + name);
        field.requestFocus();
        int action = field.getImeActionId() != 0 ? field.getImeActionId()
                : field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            action = field.focusSearch(View.FOCUS_FORWARD) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        }
        field.onEditorAction(action);
    }

    /** Scrolls the given (or the first shown) scrollable view by one screen, down or up. */
    private void scroll(String argument) {
        List<String> words = new ArrayList<>(List.of(argument.isEmpty() ? new String[0] : argument.split("\\s+")));
        int direction = !words.isEmpty() && words.get(words.size() - 1).equals("up") ? -1 : 1;
        if (direction < 0) words.remove(words.size() - 1);
        String id = words.isEmpty() ? null : String.join(" ", words);
        View view = locate(id == null ? "a scrollable view" : id, List.of(id == null
                ? v -> v.canScrollVertically(direction) : v -> id.equals(idName(v))));
        if (view == null) throw new Refused(id == null ? "nothing to scroll " + (direction < 0 ? "up" : "down") : "no view: " + id);
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        int distance = direction * Math.max(1, shown.height());
        // The view jumps by its visible height in one call, with no touch drag or fling, so
        // nothing that reacts only to touch sees the scroll.
        if (view instanceof RecyclerView) view.scrollBy(0, distance);
        else if (view instanceof AbsListView) ((AbsListView) view).scrollListBy(distance);
        else view.scrollBy(0, distance);
    }

    /** The Back key, sent to the top window (the system's own dialog or picker first). */
    private void back() {
        if (picker != null) {
            answerPicker(Activity.RESULT_CANCELED, null);
            return;
        }
        if (permission != null) {
            answerPermission(false);
            return;
        }
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        View window = windows.get(0);
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Runs the main looper and background work on for that long (background threads get real time). */
    private void idle(long ms) throws InterruptedException {
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            Thread.sleep(Math.min(step, ms - done));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - done)));
        }
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- output ------------------------------------------------------------------------------------------------------

    private void show() {
        Screen top = top();
        if (top == null) {
            out.println("== (no screen: the app has closed)");
        } else if (inBackground) {
            out.println("== (the app is in the background: launch brings it back)");
        } else {
            out.println("== " + top.activity().getClass().getName());
        }
        if (permission != null) {
            out.println("-- system: permission request for " + String.join(", ", permission.requestedPermissions)
                    + " (allow / deny)");
        }
        if (picker != null) {
            out.println("-- system: picker " + picker.intent.getAction() + " " + picker.intent.getType()
                    + " (pick <file>... / cancel)");
        }
        for (View window : windows()) {
            out.println("-- " + windowName(window));
            print(window, 1);
        }
        out.flush();
    }

    private String windowName(View root) {
        Screen top = top();
        if (top != null && root == top.activity().getWindow().peekDecorView()) return "screen";
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null && dialog.getWindow().peekDecorView() == root) {
                return "dialog " + dialog.getClass().getName();
            }
        }
        return "popup " + root.getClass().getName();
    }

    private void print(View view, int depth) {
        if (!view.isShown()) return;
        boolean shown = onScreen(view);
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        CharSequence description = view.getContentDescription();
        CharSequence hint = editable(view) ? ((TextView) view).getHint() : null;
        String picture = picture(view);
        boolean listed = shown && (id != null || !text.isEmpty() || description != null || hint != null || picture != null
                || editable(view));
        if (listed) {
            StringBuilder b = new StringBuilder("  ".repeat(depth));
            b.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (!text.isEmpty()) b.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (hint != null && text.isEmpty()) b.append(" hint=\"").append(hint.toString().replace("\n", "\\n")).append('"');
            if (description != null) b.append(" desc=\"").append(description).append('"');
            if (picture != null) b.append(" [").append(picture).append(']');
            if (!view.isEnabled()) b.append(" [disabled]");
            if (view instanceof CompoundButton || view instanceof CheckedTextView) b.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            else if (view instanceof Checkable && !(view instanceof Button)) b.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            out.println(b);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), listed ? depth + 1 : depth);
            }
        }
    }

    /** What an image view shows: a picture (a bitmap, e.g. one loaded from the network) and its size. */
    private static String picture(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        while (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).getNumberOfLayers() > 0) {
            LayerDrawable layers = (LayerDrawable) drawable;
            drawable = layers.getDrawable(layers.getNumberOfLayers() - 1);
        }
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return null;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return "picture " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The toasts shown since the last command. */
    private void toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast toast = shown.get(toastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text == null && toast.getView() != null) text = texts(toast.getView());
            out.println("~ toast: " + (text == null ? "" : text.replace("\n", "\\n")));
        }
        out.flush();
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) b.append(b.length() > 0 ? " " : "").append(text);
            }
        }
        return b.toString();
    }

    /** The posted notifications: channel, title, text. */
    private void notifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        if (posted.isEmpty()) out.println("(no notifications)");
        for (Notification n : posted) {
            out.println("(notification) [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
