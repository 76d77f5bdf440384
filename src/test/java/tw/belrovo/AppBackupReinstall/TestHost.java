/*
 * Stands in for a device in the tests. It provides the application, the AppBackup/ directory on
 * external storage, installs of test APKs into Robolectric's package manager, activities started
 * by manifest resolution, and helpers that tap rows, pick menu items and count alerts. Every step
 * that can start the app's background work ends with settle, which runs the main looper until
 * those threads and their posted messages are done, so tests read the finished state.
 */
package tw.belrovo.AppBackupReinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the Android host for the tests: packages, files, starting activities, waiting for work. */
final class TestHost {

	private TestHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File backupDir() {
		return new File(Environment.getExternalStorageDirectory(), "AppBackup");
	}

	/** Copies test APK src/test/apk/<name> to the given file. */
	static File copyApk(String name, File to) throws Exception {
		// Parent directories are made first so a target in a new directory can be written; an
		// existing file is replaced.
		to.getParentFile().mkdirs();
		// A name with no matching resource gives a null stream, and Files.copy then throws.
		try (InputStream in = TestHost.class.getResourceAsStream("/apk/" + name + ".apk")) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return to;
	}

	/** Puts test APK <name> into AppBackup/ under the given file name; its icon is a bitmap. */
	static File putBackup(String name, String packageName, String fileName) throws Exception {
		shadowOf(app().getPackageManager()).setApplicationIcon(packageName, bitmapIcon());
		return copyApk(name, new File(backupDir(), fileName));
	}

	/** Installs a package, as the system would, with test APK <name> at its sourceDir. */
	static PackageInfo install(String name, String packageName, String label, int versionCode)
			throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.versionCode = versionCode;
		// The version name is the code plus ".0", so version 5 gives "5.0", which the tests read
		// back.
		p.versionName = versionCode + ".0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.sourceDir = copyApk(name,
				new File(app().getFilesDir(), "installed/" + packageName + ".apk")).getPath();
		// Icon resource id 1 is tied to the bitmap below, so the installed app's icon loads as an
		// 8 by 8 bitmap unless adaptiveIcon replaces it.
		p.applicationInfo.icon = 1;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addDrawableResolution(packageName, 1, bitmapIcon());
		pm.installPackage(p);
		return p;
	}

	static BitmapDrawable bitmapIcon() {
		return new BitmapDrawable(app().getResources(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	/** Gives a package, installed and as a backup, an adaptive icon, which holds no bitmap. */
	static void adaptiveIcon(String packageName) {
		Drawable icon = new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE));
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addDrawableResolution(packageName, 1, icon);
		// Both lookups get the adaptive icon: the id 1 resolution that install set up and the
		// application icon that putBackup set.
		pm.setApplicationIcon(packageName, icon);
	}

	/** Starts the launcher activity that the manifest names. */
	static ActivityController<AppBackupReinstall> launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		return start(main);
	}

	/** Starts the activity that an intent resolves to through the manifest, and waits for it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		// The manifest, not the caller, decides the activity class; an intent that resolves to
		// nothing leaves info null.
		Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
		// setup drives the activity through create, start, resume and becoming visible, and settle
		// then runs its queued work.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	/** The next activity the app started, started by the host in turn. */
	static <T extends Activity> ActivityController<T> startNext() throws Exception {
		return start(shadowOf(app()).getNextStartedActivity());
	}

	/** Runs the main looper until the app's worker threads are done and their messages handled. */
	static void settle() throws InterruptedException {
		// The wait is capped at 20 seconds, polling every 10 ms; after that the test fails instead
		// of hanging.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// A worker that this idle started may end before the check below: once none is alive,
			// what they posted is queued, so settled means no worker and an empty queue.
			if (!workerAlive() && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the app's worker threads did not finish");
	}

	/**
	 * Workers are recognized by the class name of the thread object under the app's package. Only
	 * Thread subclasses declared there count, and other threads are not waited for.
	 */
	private static boolean workerAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith("tw.belrovo."))
				return true;
		return false;
	}

	/** The row maps that a list shows. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> rows(ListView list) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((Map<String, Object>) list.getAdapter().getItem(i));
		return rows;
	}

	/** Picks the options-menu item with the given label, as a user would. */
	static void menu(Activity activity, int label) throws InterruptedException {
		// A fresh menu is built from the activity on every call, and items are matched by title
		// text against the string resource.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(activity.getString(label))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				settle();
				return;
			}
		throw new AssertionError("no menu item " + activity.getString(label));
	}

	/** Taps the row with the given title. */
	static void tap(ListView list, String title) {
		// The row index is the title's position among the titles; a missing title gives index -1.
		shadowOf(list).performItemClick(titles(list).indexOf(title));
	}

	/** How many alert dialogs (not progress dialogs) have shown this message. */
	static int alertsSaying(int message) {
		int count = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && app().getString(message)
					.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				count++;
		return count;
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> row : rows(list))
			titles.add((String) row.get("ItemTitle"));
		return titles;
	}
}
