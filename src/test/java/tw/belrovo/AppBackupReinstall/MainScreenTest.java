/*
 * Tests the main screen on launch and through its menu: the first-launch scan of installed
 * packages and AppBackup/, later launches that reuse stored rows, search, checking rows, backup,
 * uninstall, links to other screens, the ad banner and size formatting. Each test installs
 * packages through TestHost, launches the manifest's launcher activity and reads the list through
 * its adapter rows. Both databases are read back by column index: 1 label, 2 date, 3 version code,
 * 4 category, 5 size, 6 icon bytes, 7 APK path and 8 version name.
 */
package tw.belrovo.AppBackupReinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.belrovo.AppBackupReinstall.TestHost.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.ads.AdView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The app's own label, which the tests expect as the first row of the main list.
	 */
	private static final String SELF = "App Backup & Reinstall";

	private static ListView list(Activity main) {
		return main.findViewById(R.id.myListView);
	}

	/**
	 * Renders the row's view through the adapter, at the row's index among the titles, to read its
	 * status text and color.
	 */
	private static TextView status(ListView list, String title) {
		View row = list.getAdapter().getView(titles(list).indexOf(title), null, list);
		return row.findViewById(R.id.ItemStatus);
	}

	@Test
	public void firstLaunchRecordsAppsAndBackupsThenListsApps() throws Exception {
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		PackageInfo system = install("chess", "com.example.system", "System", 1);
		// The system flag is set and the package installed again; the scan must leave it out of
		// the app database.
		system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app().getPackageManager()).installPackage(system);
		putBackup("notes", "com.example.notes", "notes.apk");
		adaptiveIcon("com.example.cam");
		adaptiveIcon("com.example.notes");
		// A three-byte file that is not a valid APK. The scan must skip it, since only Notes ends
		// up in the backup database.
		Files.write(new File(backupDir(), "broken.apk").toPath(), new byte[] { 1, 2, 3 });

		ListView list = list(launch().get());

		assertEquals(1, alertsSaying(R.string.notify));
		assertEquals(Arrays.asList(SELF, "Camera"), titles(list));
		TextView status = status(list, "Camera");
		assertEquals("  Not backed up", status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());

		File apk = new File(cam.applicationInfo.sourceDir);
		Cursor row = new AppInfoDB(app()).getAppInfo("com.example.cam");
		assertTrue(row.moveToFirst());
		assertEquals("Camera", row.getString(1));
		// The date column holds the APK's modification time as yyyy/MM/dd, formatted in the
		// default time zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date(apk.lastModified())), row.getString(2));
		assertEquals(5, row.getInt(3));
		assertEquals(apk.length(), row.getLong(5));
		assertTrue(row.getBlob(6).length > 0);
		assertEquals(apk.getPath(), row.getString(7));
		// install sets the version name to the code plus ".0", so 5 gives "5.0".
		assertEquals("5.0", row.getString(8));
		assertFalse(new AppInfoDB(app()).isExist("com.example.system"));

		Cursor backup = new BackupAppDB(app()).select();
		assertEquals(1, backup.getCount());
		backup.moveToFirst();
		assertEquals("com.example.notes", backup.getString(0));
		assertEquals("Notes", backup.getString(1));
		assertEquals(3, backup.getInt(3));
		assertEquals(0, backup.getInt(4));
		assertEquals(new File(backupDir(), "notes.apk").getPath(), backup.getString(7));
		// The backup row's version values come from the notes APK file itself, and its category
		// starts at 0.
		assertEquals("1.3", backup.getString(8));
	}

	@Test
	public void laterLaunchListsStoredRowsAndDropsThoseWhoseApkIsGone() throws Exception {
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		// The first launch records Camera and is closed. Chess is installed after it, and Camera's
		// APK is then deleted.
		launch().pause().stop().destroy();
		install("chess", "com.example.chess", "Chess", 7);
		new File(cam.applicationInfo.sourceDir).delete();

		ListView list = list(launch().get());

		// The later launch adds no row for Chess and drops Camera's row because its APK is gone.
		// The notify alert count stays 1 across both launches.
		assertEquals(Arrays.asList(SELF), titles(list));
		assertFalse(new AppInfoDB(app()).isExist("com.example.cam"));
		assertEquals(1, alertsSaying(R.string.notify));
	}

	@Test
	public void searchFiltersByLabelIgnoringCase() throws Exception {
		install("cam", "com.example.cam", "Camera", 5);
		install("chess", "com.example.chess", "Chess", 7);
		Activity main = launch().get();
		EditText search = main.findViewById(R.id.searchEdit);

		search.setText("CAM");
		assertEquals(Arrays.asList("Camera"), titles(list(main)));
		// Clearing the search restores every row.
		search.setText("");
		assertEquals(Arrays.asList(SELF, "Camera", "Chess"), titles(list(main)));
	}

	@Test
	public void tapChecksRowAndMenuSelectsAllOrNone() throws Exception {
		install("cam", "com.example.cam", "Camera", 5);
		Activity main = launch().get();
		ListView list = list(main);

		tap(list, "Camera");
		// The adapter builds a fresh row view, whose checkbox reflects the row map's checked
		// state.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(((CheckBox) row.findViewById(R.id.ItemCheckBox)).isChecked());
		tap(list, "Camera");
		// A second tap clears the check; index 1 is Camera, after the app's own row.
		assertEquals(false, rows(list).get(1).get("ItemCheckBox"));

		menu(main, R.string.select_all);
		for (Map<String, Object> r : rows(list(main)))
			assertEquals(true, r.get("ItemCheckBox"));
		menu(main, R.string.select_none);
		for (Map<String, Object> r : rows(list(main)))
			assertEquals(false, r.get("ItemCheckBox"));
	}

	@Test
	public void backupCopiesCheckedApkAndShowsItBackedUp() throws Exception {
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		Activity main = launch().get();

		tap(list(main), "Camera");
		menu(main, R.string.backup);

		// Backups are named after the package, not after the installed file name.
		File copy = new File(backupDir(), "com.example.cam.apk");
		assertArrayEquals(Files.readAllBytes(new File(cam.applicationInfo.sourceDir).toPath()),
				Files.readAllBytes(copy.toPath()));
		Cursor backup = new BackupAppDB(app()).getAppInfo("com.example.cam");
		assertTrue(backup.moveToFirst());
		assertEquals("Camera", backup.getString(1));
		assertEquals(5, backup.getInt(3));
		assertEquals(copy.getPath(), backup.getString(7));
		TextView status = status(list(main), "Camera");
		assertEquals("  Backed up", status.getText().toString());
		assertEquals(Color.GREEN, status.getCurrentTextColor());
		// Only checked rows are backed up, so the app's own package gets no backup row.
		assertFalse(new BackupAppDB(app()).isExist("tw.belrovo.AppBackupReinstall"));
	}

	@Test
	public void backupCopiesAgainOnlyAtHigherVersionAndSkipsAppPrivate() throws Exception {
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		PackageInfo paid = install("chess", "com.example.paid", "Paid", 1);
		File privateApk = new File(app().getFilesDir(), "app-private/com.example.paid.apk");
		// The paid app's APK sits under an app-private directory, which backup must skip.
		copyApk("chess", privateApk);
		paid.applicationInfo.sourceDir = privateApk.getPath();
		shadowOf(app().getPackageManager()).installPackage(paid);
		Activity main = launch().get();
		tap(list(main), "Camera");
		tap(list(main), "Paid");
		menu(main, R.string.backup);
		assertFalse(new File(backupDir(), "com.example.paid.apk").exists());
		assertFalse(new BackupAppDB(app()).isExist("com.example.paid"));

		File installed = new File(cam.applicationInfo.sourceDir);
		// The installed APK is overwritten with other bytes while the recorded version stays 5.
		byte[] newer = Files.readAllBytes(copyApk("notes", installed).toPath());
		File copy = new File(backupDir(), "com.example.cam.apk");
		// Tapping again before each backup relies on a backup leaving no row checked.
		tap(list(main), "Camera");
		menu(main, R.string.backup);
		// At an unchanged version the backup is not copied again, so the copy still differs from
		// the new bytes.
		assertFalse(Arrays.equals(newer, Files.readAllBytes(copy.toPath())));

		// Raising the stored version code to 6 lets the next backup replace both the copy and the
		// backup row's version.
		new AppInfoDB(app()).update("com.example.cam", "Camera", "2026/12/16", 6, 0,
				installed.length(), new byte[] { 1 }, installed.getPath(), "6.0");
		tap(list(main), "Camera");
		menu(main, R.string.backup);
		assertArrayEquals(newer, Files.readAllBytes(copy.toPath()));
		Cursor backup = new BackupAppDB(app()).getAppInfo("com.example.cam");
		backup.moveToFirst();
		assertEquals(6, backup.getInt(3));
	}

	@Test
	public void uninstallAsksToDeleteCheckedAppAndReloadsOnReturn() throws Exception {
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		install("chess", "com.example.chess", "Chess", 7);
		ActivityController<AppBackupReinstall> controller = launch();
		Activity main = controller.get();

		tap(list(main), "Camera");
		menu(main, R.string.uninstall);

		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, asked.intent.getAction());
		assertEquals(Uri.parse("package:com.example.cam"), asked.intent.getData());
		// Only one delete request is sent, for the one checked app.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// The screen is stopped while the uninstaller runs, and the result is delivered before the
		// screen restarts.
		controller.pause().stop();
		shadowOf(app().getPackageManager()).removePackage("com.example.cam");
		new File(cam.applicationInfo.sourceDir).delete();
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		// settle waits for the reload that the returned result starts before the list is read.
		settle();
		assertEquals(Arrays.asList(SELF, "Chess"), titles(list(main)));
	}

	@Test
	public void backupListButtonAndMenuOpenBackupListTab() throws Exception {
		Activity main = launch().get();
		ComponentName tab = new ComponentName(app(), BackupListTab.class);

		main.findViewById(R.id.blButn).performClick();
		// The button and the menu item each queue the tab screen, and each check takes its own
		// intent off the queue.
		assertEquals(tab, shadowOf(app()).getNextStartedActivity().getComponent());
		menu(main, R.string.backup_list);
		assertEquals(tab, shadowOf(app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void moreAppsOpensMarketSearch() throws Exception {
		Activity main = launch().get();

		menu(main, R.string.more_apps);

		Intent market = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://search?q=pub:ExampleDeveloper"), market.getData());
	}

	@Test
	public void eachScreenAddsBannerToMainLayout() throws Exception {
		Activity main = launch().get();
		assertHasBanner(main, R.id.myListView);
		main.findViewById(R.id.blButn).performClick();
		ShadowTabHost tabs = shadowOf(((BackupListTab) startNext().get()).getTabHost());
		for (String tag : new String[] { "all", "app", "game", "installed" })
			assertHasBanner(start(shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent()).get(), R.id.myBackupList);
	}

	/** The banner is in mainLayout and, once the host has laid the screen out, leaves the list room. */
	private static void assertHasBanner(Activity screen, int list) {
		LinearLayout layout = screen.findViewById(R.id.mainLayout);
		boolean banner = false;
		for (int i = 0; i < layout.getChildCount(); i++)
			banner |= layout.getChildAt(i) instanceof AdView;
		assertTrue(screen.getClass().getSimpleName(), banner);
		assertTrue(screen.getClass().getSimpleName(), screen.findViewById(list).getHeight() > 0);
	}

	@Test
	public void sizeIsWholeKilobytesUpTo1024AndMegabytesAbove() throws Exception {
		AppBackupReinstall main = launch().get();
		// 1023 bytes is 0 whole kilobytes. 1048576 bytes is exactly 1024 KB and still shows in KB.
		// 5242880 bytes is 5 × 1048576, shown as 5.00MB.
		assertEquals("0KB", main.getSizeName(1023L));
		assertEquals("1024KB", main.getSizeName(1048576L));
		assertEquals("5.00MB", main.getSizeName(5242880L));
	}
}
