package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the phone. Under Robolectric it boots the app from its manifest as a phone does (the Application,
 * then the launcher activity), then reads commands from standard input and prints the top screen after each:
 * {@code show}, {@code tap <id-name or text>}, {@code type <id-name> <text>}, {@code back}, {@code wait <ms>},
 * {@code quit}. It knows nothing of the app beyond the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    /** An activity on the back stack and how it was started. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final PrintStream out = System.out;
    private ShadowActivity anyShadow;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The content providers the manifest declares start with the app, as on a phone.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app.getPackageName(), info.activityInfo.name);
        launch(launcher, null, -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "show":
                        break;
                    case "tap":
                        tap(line.substring(4).trim());
                        break;
                    case "type":
                        type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "back":
                        back();
                        break;
                    case "wait":
                        idle(Long.parseLong(words[1]));
                        break;
                    default:
                        out.println("? commands: show, tap <id-name or text>, type <id-name> <text>, back, wait <ms>, quit");
                        continue;
                }
            } catch (RuntimeException e) {
                out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private void launch(Intent intent, Screen caller, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        anyShadow = shadowOf(controller.get());
        stack.push(new Screen(controller, caller, requestCode));
    }

    /** Starts what was started, closes what finished, delivering results, until nothing changes. */
    private void settle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while (anyShadow != null && (next = anyShadow.getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult s : started) {
                Intent intent = s.intent;
                if (intent.getComponent() == null) {
                    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                    if (info == null) {
                        out.println("(intent to another app: " + intent + ")");
                        continue;
                    }
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
                launch(intent, stack.peek(), s.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity().isFinishing() || screen.activity().isDestroyed()) {
                    stack.remove(screen);
                    ShadowActivity shadow = shadowOf(screen.activity());
                    if (!screen.activity().isDestroyed()) {
                        screen.controller.pause().stop().destroy();
                    }
                    if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
                        shadowOf(screen.caller.activity()).callOnActivityResult(screen.requestCode,
                                shadow.getResultCode(), shadow.getResultIntent());
                    }
                    changed = true;
                }
            }
            if (!stack.isEmpty() && !stack.peek().activity().hasWindowFocus()) {
                stack.peek().controller.resume().visible().topActivityResumed(true);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper and background work on for that long (background threads get real time). */
    private void idle(long ms) throws InterruptedException {
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            Thread.sleep(Math.min(step, ms - done));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - done)));
        }
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    private View topRoot() {
        Dialog dialog = topDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return stack.isEmpty() ? null : stack.peek().activity().getWindow().getDecorView();
    }

    private void show() {
        Dialog dialog = topDialog();
        if (stack.isEmpty() && dialog == null) {
            out.println("== (no screen: the app has closed)");
            return;
        }
        out.println("== " + (stack.isEmpty() ? "" : stack.peek().activity().getClass().getName())
                + (dialog != null ? " + dialog " + dialog.getClass().getName() : ""));
        print(topRoot(), 1);
        out.flush();
    }

    private void print(View view, int depth) {
        if (!view.isShown()) return;
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        boolean listed = id != null || !text.isEmpty();
        if (listed) {
            StringBuilder b = new StringBuilder("  ".repeat(depth));
            b.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (!text.isEmpty()) b.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (!view.isEnabled()) b.append(" [disabled]");
            if (view instanceof Checkable) b.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            out.println(b);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), listed ? depth + 1 : depth);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void tap(String target) {
        View root = topRoot();
        View view = find(root, target, true);
        if (view == null) view = find(root, target, false);
        if (view != null) {
            if (!view.performClick()) view.callOnClick();
            return;
        }
        // A link inside a text (a clickable span whose text is the target).
        ClickableSpan span = findSpan(root, target);
        if (span == null) throw new IllegalArgumentException("nothing to tap: " + target);
    }

    private View find(View view, String target, boolean byId) {
        if (!view.isShown()) return null;
        if (byId ? target.equals(idName(view))
                : view instanceof TextView && target.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, byId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ClickableSpan findSpan(View view, String target) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (target.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    span.onClick(view);
                    return span;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ClickableSpan found = findSpan(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void type(String id, String text) {
        View view = find(topRoot(), id, true);
        if (!(view instanceof EditText)) throw new IllegalArgumentException("no text field: " + id);
        ((EditText) view).setText(text);
    }

    private void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (!stack.isEmpty()) {
            stack.peek().activity().onBackPressed();
        }
    }
}
