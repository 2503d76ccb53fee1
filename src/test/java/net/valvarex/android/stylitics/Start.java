package net.valvarex.android.stylitics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start (README): runs the app under Robolectric as a phone would, against the backend
 * replacement (stubs/backend) on a free localhost port, and takes user actions, one a line, from
 * the file named by -Dactions: tap ID-OR-TEXT, tap ID N, hold ID-OR-TEXT, row LIST-ID N, type ID TEXT,
 * done ID, pick ROW-TEXT-OR-IMAGE-FILE, back, wait [SECONDS], screen, and the phone's own: open URL,
 * push KEY=VALUE..., notification [TEXT], clock [DAY] HH:MM; # starts a comment. After each one it
 * prints the screen and saves it as
 * target/screens/NN-Activity.png. Not a test: only `mvn -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	private static final File IMAGES = new File("src/test/resources/start");
	private static final File SCREENS = new File("target/screens");
	private static final Backend BACKEND = new Backend();

	/** An activity on the back stack, with the request it was started for. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		int requestCode;
		final List<Object[]> results = new ArrayList<Object[]>();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	/** An outside app asked for a result (gallery, camera): `pick` or `back` answers it. */
	private IntentForResult outside;
	private Toast toast;
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private Screen shown;
	private int shots;
	private int startIds;

	@BeforeClass
	public static void startBackend() throws Exception {
		int port = BACKEND.start(0);
		System.setProperty("stylitics.api.url", "http://localhost:" + port + Backend.ROOT);
	}

	@AfterClass
	public static void stopBackend() {
		BACKEND.stop();
	}

	@Test
	public void run() throws Exception {
		String file = System.getProperty("actions", "");
		BufferedReader in = new BufferedReader(file.isEmpty() ? new StringReader("") : new FileReader(file));
		SCREENS.mkdirs();
		for (File old : SCREENS.listFiles()) {
			old.delete();
		}
		// no Google Play services on this phone: binding to their services fails (the Facebook SDK
		// tries); the manifest's INTERNET permission is granted, as at install
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		// the phone's clock shows the time of day; alarms are due by it
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// the icon is tapped
		start(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1), null);
		settle(0);
		show();
		for (String line; !stack.isEmpty() && (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				act(line);
			} catch (IllegalArgumentException e) {
				System.out.println("! " + e.getMessage());
			}
			settle(0);
			show();
		}
	}

	private void act(String line) throws Exception {
		String word = line.split("\\s+")[0];
		String rest = line.substring(word.length()).trim();
		switch (word) {
		case "tap":
			String[] idChild = rest.split("\\s+");
			View parent = idChild.length == 2 && idChild[1].matches("\\d+") ? lookUp(idChild[0], true) : null;
			click(parent instanceof ViewGroup ? child((ViewGroup) parent, Integer.parseInt(idChild[1])) : find(rest, true));
			break;
		case "hold":
			hold(find(rest, true));
			break;
		case "row":
			String[] idRow = rest.split("\\s+");
			AdapterView<?> rows = (AdapterView<?>) find(idRow[0], false);
			int position = Integer.parseInt(idRow[1]) - 1;
			rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position,
					rows.getItemIdAtPosition(position));
			break;
		case "type":
			String[] idText = rest.split("\\s+", 2);
			TextView field = (TextView) find(idText[0], false);
			field.requestFocus();
			field.setText(idText.length > 1 ? idText[1] : "");
			break;
		case "done":
			TextView keyboardField = (TextView) find(rest, false);
			keyboardField.onEditorAction(keyboardField.getImeOptions() & EditorInfo.IME_MASK_ACTION);
			break;
		case "pick":
			pick(rest);
			break;
		case "back":
			back();
			break;
		case "wait":
			settle(rest.isEmpty() ? 1000 : (long) (Double.parseDouble(rest) * 1000));
			break;
		case "screen":
			break;
		case "open":
			// a link opened from outside the app (browser, mail)
			start(new IntentForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1), null);
			break;
		case "push":
			push(rest);
			break;
		case "notification":
			notification(rest);
			break;
		case "clock":
			clock(rest);
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + word
					+ " (tap, hold, row, type, done, pick, back, wait, screen, open, push, notification, clock)");
		}
	}

	// ---- the phone's part ----

	/**
	 * Runs the main looper with the clock going as on a phone, starts what the app starts and
	 * finishes what it finishes, until it has been quiet for a while and at least for waitMs.
	 */
	private void settle(long waitMs) throws Exception {
		long begin = System.currentTimeMillis();
		long quiet = begin;
		for (long now = begin; now - begin < 60000; now = System.currentTimeMillis()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (serve() || working()) {
				quiet = now;
			} else if (now - quiet > 800 && now - begin > waitMs) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** True while a background task of the app runs: an AsyncTask, an IntentService, an image load. */
	private static boolean working() {
		if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("IntentService") && thread.getState() != Thread.State.WAITING
					|| thread.getName().startsWith("uil-") && thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** Starts the activities and services the app asked for and finishes what it finished. */
	private boolean serve() throws Exception {
		boolean busy = false;
		for (IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; busy = true) {
			start(started, top());
		}
		shadowOf(app).clearNextStartedActivities();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startIds);
		}
		List<Screen> finished = new ArrayList<Screen>();
		for (Screen screen : stack) {
			if (screen.activity.isFinishing()) {
				finished.add(screen);
			}
		}
		if (!finished.isEmpty()) {
			Screen next = null;
			for (Screen screen : stack) {
				next = finished.contains(screen) ? next : screen;
			}
			bringUp(next, null, finished);
			busy = true;
		}
		return busy;
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts an activity as Android does, honouring the flags and launch mode it reads. */
	private void start(IntentForResult started, Screen caller) throws Exception {
		Intent intent = started.intent;
		ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
		if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
			Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
					? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
			System.out.println("outside: " + (target.getAction() != null ? target.getAction() : target.getComponent())
					+ (target.getData() != null ? " " + target.getData() : "")
					+ (target.getExtras() != null ? " " + target.getExtras() : ""));
			if (started.requestCode >= 0) {
				outside = started;
				System.out.println("  (waiting for its answer: pick <image file> or back)");
			}
			return;
		}
		int flags = intent.getFlags();
		Screen same = null;
		for (Screen screen : stack) {
			same = screen.activity.getClass().getName().equals(resolved.activityInfo.name) ? screen : same;
		}
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| resolved.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		List<Screen> gone = new ArrayList<Screen>();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			gone.addAll(stack);
			same = null;
		} else if (same != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			gone.addAll(stack.subList(stack.indexOf(same) + (singleTop ? 1 : 0), stack.size()));
			same = singleTop ? same : null;
		} else if (same != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0 && !(singleTop && same == top())) {
			same = null;
		}
		if (same == null) {
			same = new Screen();
			Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
			same.controller = Robolectric.buildActivity(type, intent);
			if (started.requestCode >= 0 && caller != null) {
				shadowOf(same.controller.get()).setCallingActivity(caller.activity.getComponentName());
			}
			same.caller = caller;
			same.requestCode = started.requestCode;
		}
		bringUp(same, intent, gone);
	}

	/**
	 * Makes next the resumed activity as Android does: the old top pauses, next comes up (with a
	 * new intent and the results waiting for it), the old top stops, and the gone ones are destroyed
	 * after they hand their results to their callers.
	 */
	private void bringUp(Screen next, Intent intent, List<Screen> gone) throws Exception {
		Screen old = top();
		if (old != null && old != shown && old != next) {
			show(); // a screen that goes before an action has shown it, such as the splash
		}
		for (Screen screen : gone) {
			if (screen.requestCode >= 0 && screen.caller != null) {
				screen.caller.results.add(new Object[] { screen.requestCode, shadowOf(screen.activity).getResultCode(),
						shadowOf(screen.activity).getResultIntent() });
			}
		}
		stack.removeAll(gone);
		if (next != old || intent != null || !next.results.isEmpty()) {
			if (old != null) {
				old.controller.pause();
			}
			if (next != null && next.activity == null) {
				next.activity = next.controller.setup().get();
			} else if (next != null) {
				if (next != old) {
					next.controller.restart();
				}
				if (intent != null) {
					next.controller.newIntent(intent);
				}
				for (Object[] result : next.results) {
					shadowOf(next.activity).callOnActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
				}
				next.results.clear();
				next.controller.resume();
			}
		}
		if (next != null) {
			stack.remove(next);
			stack.add(next);
		}
		if (old != null && old != next) {
			old.controller.windowFocusChanged(false);
			old.controller.stop();
		}
		if (next != null && next != old) {
			// the window that comes up on top takes the focus (and with it the keys)
			next.controller.windowFocusChanged(true);
		}
		for (Screen screen : gone) {
			screen.controller.destroy();
		}
		if (next == null) {
			System.out.println("(the app has closed: home screen)");
		}
	}

	/** Answers the outside app that waits for a result: an image file, or null for back. */
	private void answer(String image) throws Exception {
		Intent data = null;
		int code = Activity.RESULT_CANCELED;
		if (image != null) {
			File file = new File(image).exists() ? new File(image) : new File(IMAGES, image);
			if (!file.exists()) {
				throw new IllegalArgumentException("no image file " + image + " (nor in " + IMAGES + ")");
			}
			Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (output != null) {
				// the camera writes the photo where it was asked to
				try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
					Files.copy(file.toPath(), out);
				}
			} else {
				data = new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
			}
			code = Activity.RESULT_OK;
		}
		Screen caller = top();
		caller.results.add(new Object[] { outside.requestCode, code, data });
		outside = null;
		bringUp(caller, null, new ArrayList<Screen>());
	}

	/**
	 * A push message with these extras (KEY=VALUE, a value runs to the next KEY=), handed to the
	 * receiver that the manifest's filter names, as Google's push service does.
	 */
	private void push(String extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		Matcher extra = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(extras);
		while (extra.find()) {
			message.putExtra(extra.group(1), extra.group(2));
		}
		if (app.getPackageManager().queryBroadcastReceivers(message, 0).isEmpty()) {
			throw new IllegalArgumentException("no receiver takes push messages");
		}
		app.sendBroadcast(message);
	}

	/** Taps the newest posted notification, or the newest that shows this text, as the shade does. */
	private void notification(String text) throws Exception {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		StatusBarNotification tapped = null;
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			boolean shows = describe(posted.getNotification()).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
			tapped = shows && (tapped == null || posted.getPostTime() >= tapped.getPostTime()) ? posted : tapped;
		}
		if (tapped == null || tapped.getNotification().contentIntent == null) {
			throw new IllegalArgumentException("no notification shows " + text);
		}
		if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			manager.cancel(tapped.getTag(), tapped.getId());
		}
		tapped.getNotification().contentIntent.send();
	}

	/**
	 * Moves the phone's clock forward to HH:MM of today, or of the next such day (Mon..Sun), and
	 * delivers each alarm that falls due on the way, at its time.
	 */
	private void clock(String when) throws Exception {
		Matcher time = Pattern.compile("(?:(\\w{3})\\w*\\s+)?(\\d{1,2}):(\\d{2})").matcher(when);
		if (!time.matches()) {
			throw new IllegalArgumentException("clock [DAY] HH:MM");
		}
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(SystemClock.uptimeMillis()); // the phone's wall clock under Robolectric
		at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.group(2)));
		at.set(Calendar.MINUTE, Integer.parseInt(time.group(3)));
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		while (at.getTimeInMillis() <= SystemClock.uptimeMillis() || time.group(1) != null
				&& !time.group(1).equalsIgnoreCase(at.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US))) {
			at.add(Calendar.DAY_OF_MONTH, 1);
		}
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		for (ScheduledAlarm due; (due = shadowOf(alarms).peekNextScheduledAlarm()) != null && due.triggerAtTime <= at.getTimeInMillis();) {
			SystemClock.setCurrentTimeMillis(due.triggerAtTime);
			shadowOf(alarms).fireAlarm(due);
			settle(0);
		}
		SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
		System.out.println("clock: " + at.getTime());
	}

	// ---- the user's part ----

	/** The open dialog of the resumed activity, if any. */
	private Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context context = dialogs.get(i).getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (dialogs.get(i).isShowing() && context == top().activity) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** What the user can touch: the open dialog, else the activity's window. */
	private View window() {
		Dialog dialog = dialog();
		return (dialog != null ? dialog.getWindow() : top().activity.getWindow()).getDecorView();
	}

	private static List<View> shown(View view, List<View> views) {
		if (view.getVisibility() == View.VISIBLE) {
			views.add(view);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					shown(((ViewGroup) view).getChildAt(i), views);
				}
			}
		}
		return views;
	}

	/** The view's id name; an id with no package byte (0, generated) names no resource. */
	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "#" + Integer.toHexString(view.getId());
		}
	}

	/**
	 * The shown view with this id name, else (touch) the first that shows this text; a touch takes
	 * only a view whose area shows on the screen, scrolled to as the user would, and while there is
	 * none, a shown list that can go further down is scrolled on; at their ends, back to their tops.
	 */
	private View find(String key, boolean touch) {
		for (boolean down = true;; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))) {
			View found = lookUp(key, touch);
			if (found != null) {
				return found;
			} else if (!down) {
				throw new IllegalArgumentException("no view shows " + key);
			}
			AbsListView list = null;
			for (View view : shown(window(), new ArrayList<View>())) {
				list = list == null && view instanceof AbsListView && view.canScrollVertically(1) ? (AbsListView) view : list;
			}
			if (list != null) {
				list.scrollListBy(list.getHeight() / 2);
				continue;
			}
			down = false;
			for (View view : shown(window(), new ArrayList<View>())) {
				if (view instanceof AbsListView) {
					((AbsListView) view).setSelection(0);
				}
			}
		}
	}

	private View lookUp(String key, boolean touch) {
		List<View> views = shown(window(), new ArrayList<View>());
		List<View> found = new ArrayList<View>();
		for (View view : views) {
			if (key.equals(idName(view))) {
				found.add(view);
			}
		}
		for (View view : views) {
			if (touch && view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
				found.add(view);
			}
		}
		for (View view : found) {
			if (!touch) {
				return view;
			}
			// a scrolling parent brings it into sight
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
			if (onScreen(view)) {
				return view;
			}
		}
		return null;
	}

	/** The Nth (from 1) shown child of the group, e.g. a picture in a collage. */
	private View child(ViewGroup group, int n) {
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE && onScreen(group.getChildAt(i))) {
				children.add(group.getChildAt(i));
			}
		}
		if (n < 1 || n > children.size()) {
			throw new IllegalArgumentException(idName(group) + " shows " + children.size() + " children");
		}
		return children.get(n - 1);
	}

	/** True when the view's area shows in the window and a touch at its middle reaches it. */
	private boolean onScreen(View view) {
		Rect area = new Rect();
		return view.getGlobalVisibleRect(area) && Boolean.TRUE.equals(reaches(window(), view, area.centerX(), area.centerY()));
	}

	/**
	 * Whether a touch at x, y reaches the target through this view: true, false when a view drawn
	 * above it takes the touch, null when the touch is not in this view or passes it by.
	 */
	private static Boolean reaches(View view, View target, int x, int y) {
		Rect area = new Rect();
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(area) || !area.contains(x, y)) {
			return null;
		}
		if (view == target) {
			return true;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			Boolean reached = reaches(((ViewGroup) view).getChildAt(i), target, x, y);
			if (reached != null) {
				return reached;
			}
		}
		return view.isClickable() || view.isLongClickable() || view instanceof AdapterView ? false : null;
	}

	/** A tap: the view or its nearest clickable parent is clicked, a list row is clicked as an item. */
	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	/** A long press: on the view or its nearest long-clickable parent, or on a list row as an item. */
	private static void hold(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isLongClickable()) {
				v.performLongClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
				}
				return;
			}
		}
	}

	/**
	 * A row of a list, spinner or dialog by its text (also a row scrolled away), or the image file
	 * that an outside app waits for.
	 */
	private void pick(String text) throws Exception {
		if (outside != null) {
			answer(text);
			return;
		}
		for (View view : shown(window(), new ArrayList<View>())) {
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
				AdapterView<?> list = (AdapterView<?>) view;
				Adapter adapter = list.getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					View row = adapter.getView(i, null, list);
					boolean match = text.equalsIgnoreCase(String.valueOf(adapter.getItem(i)));
					View shows = null;
					for (View v : shown(row, new ArrayList<View>())) {
						if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
							shows = v;
						}
					}
					match |= shows != null;
					if (match && list instanceof AbsSpinner) {
						list.setSelection(i);
						return;
					} else if (match && shows != null && list.getOnItemClickListener() == null) {
						// a row of buttons (the list takes no row clicks): its view with the text is tapped
						click(shows);
						return;
					} else if (match) {
						list.performItemClick(row, i, adapter.getItemId(i));
						return;
					}
				}
			}
		}
		click(find(text, true));
	}

	private void back() throws Exception {
		if (outside != null) {
			answer(null);
			return;
		}
		View window = window();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// ---- what the phone shows ----

	private void show() throws Exception {
		Screen top = top();
		if (top == null) {
			return;
		}
		shown = top;
		String name = top.activity.getClass().getSimpleName();
		System.out.println("screen: " + name);
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			if (notified.add(posted.getNotification())) {
				System.out.println("notification: " + describe(posted.getNotification()));
			}
		}
		View root = top.activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("dialog:");
			print(window);
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File(SCREENS, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png: " + png);
	}

	/** A notification's title and text. */
	private static String describe(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** The shown texts with their view ids, and the ids of shown clickable views with no text. */
	private void print(View root) {
		for (View view : shown(root, new ArrayList<View>())) {
			String text = null;
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				text = textView.getText().length() > 0 ? textView.getText().toString()
						: textView.getHint() != null ? "(" + textView.getHint() + ")" : null;
				if (text != null && view instanceof Checkable) {
					text += ((Checkable) view).isChecked() ? " [x]" : " [ ]";
				}
			}
			if (text != null || view.isClickable() && view.getId() != View.NO_ID) {
				String id = idName(view);
				text = text == null ? id + " (" + view.getClass().getSimpleName() + ")" : id.isEmpty() ? text : id + ": " + text;
				System.out.println("  " + text.replace('\n', ' '));
			}
		}
	}
}
