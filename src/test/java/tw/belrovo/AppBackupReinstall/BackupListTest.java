/*
 * Tests the backup list reached from the main screen's list button: its four tabs, what each tab
 * lists, install, delete, and moving rows between the app and game categories. The setup records
 * one installed app with a backup and two backup-only files, then opens the tab host. Each test
 * builds the tab it needs as its own activity from the intent in that tab's spec. Installs are
 * checked by catching the installer request and later delivering its result, which makes the tab
 * rescan packages whose APK changed since the last scan.
 */
package tw.belrovo.AppBackupReinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.belrovo.AppBackupReinstall.TestHost.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Camera is installed and backed up; Chess and Notes are backups only. The rows come from the
 * main screen's first-launch scan of AppBackup/, and the tabs from BackupListTab.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupListTest {

	private TabHost host;
	private ShadowTabHost tabs;

	@Before
	public void backUpThreeApps() throws Exception {
		install("cam", "com.example.cam", "Camera", 5);
		putBackup("cam", "com.example.cam", "com.example.cam.apk");
		putBackup("chess", "com.example.chess", "chess.apk");
		putBackup("notes", "com.example.notes", "notes.apk");
		// The main screen's first launch scans AppBackup/ into the backup database. Clicking the
		// list button only queues the tab activity, which startNext then builds.
		launch().get().findViewById(R.id.blButn).performClick();
		host = ((BackupListTab) startNext().get()).getTabHost();
		tabs = shadowOf(host);
	}

	/**
	 * Each call builds a new activity from the tab's content intent, so it loads its rows afresh
	 * from the database. A later call with the same tag therefore shows the stored state after a
	 * change.
	 */
	private <T extends Activity> ActivityController<T> tab(String tag) throws Exception {
		return start(shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent());
	}

	private static ListView list(Activity tab) {
		return tab.findViewById(R.id.myBackupList);
	}

	/**
	 * Column 4 of the backup row is the category: 1 after move to game and 0 after move to app.
	 */
	private static int category(String packageName) {
		Cursor row = new BackupAppDB(app()).getAppInfo(packageName);
		row.moveToFirst();
		return row.getInt(4);
	}

	/** Taps the row, picks Install and checks the installer is asked for its backup file. */
	private static IntentForResult askInstall(Activity tab, String title, String file) throws Exception {
		tap(list(tab), title);
		menu(tab, R.string.install);
		IntentForResult asked = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, asked.intent.getAction());
		assertEquals(Uri.fromFile(new File(backupDir(), file)), asked.intent.getData());
		assertEquals("application/vnd.android.package-archive", asked.intent.getType());
		return asked;
	}

	/** Installs test APK <name> with an adaptive icon, returns from the installer, and checks the rescan records it. */
	private static void returnAfterInstalling(Activity tab, IntentForResult asked, String name, String packageName,
			String label, int versionCode) throws Exception {
		// The new APK's modification time is pushed one second ahead so it counts as changed since
		// the last scan. The last test shows that an APK dated 0 is skipped.
		new File(TestHost.install(name, packageName, label, versionCode).applicationInfo.sourceDir)
				.setLastModified(System.currentTimeMillis() + 1000);
		adaptiveIcon(packageName);
		// Delivering the result is what starts the rescan; settle waits for its worker before the
		// database is checked.
		shadowOf(tab).receiveResult(asked.intent, Activity.RESULT_OK, null);
		settle();
		assertTrue(new AppInfoDB(app()).isExist(packageName));
	}

	@Test
	public void tabsAreAllAppGameInstalledOpeningOnAllWithHintOnce() throws Exception {
		List<String> labels = new ArrayList<String>();
		for (String tag : new String[] { "all", "app", "game", "installed" })
			labels.add(shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel());
		assertEquals(Arrays.asList("All", "App", "Game", "Installed"), labels);
		assertEquals("all", host.getCurrentTabTag());
		assertEquals(AllBackupList.class.getName(),
				shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		// Starting the tab screen again leaves the hint count at 1, so the hint shows only on the
		// first opening.
		assertEquals(1, alertsSaying(R.string.back_list_tab_msg));

		start(new Intent(app(), BackupListTab.class));
		assertEquals(1, alertsSaying(R.string.back_list_tab_msg));
	}

	@Test
	public void allListsEveryBackupAndInstallsCheckedThenRescansOnReturn() throws Exception {
		Activity all = tab("all").get();
		assertEquals(Arrays.asList("Camera", "Chess", "Notes"), titles(list(all)));
		((EditText) all.findViewById(R.id.searchEdit)).setText("NO");
		assertEquals(Arrays.asList("Notes"), titles(list(all)));

		IntentForResult asked = askInstall(all, "Notes", "notes.apk");

		returnAfterInstalling(all, asked, "notes", "com.example.notes", "Notes", 3);
		assertEquals(Arrays.asList("Camera", "Chess", "Notes"), titles(list(all)));
	}

	@Test
	public void allDeletesCheckedRowAndItsFile() throws Exception {
		Activity all = tab("all").get();
		tap(list(all), "Chess");
		menu(all, R.string.delete);

		assertEquals(Arrays.asList("Camera", "Notes"), titles(list(all)));
		assertFalse(new BackupAppDB(app()).isExist("com.example.chess"));
		assertFalse(new File(backupDir(), "chess.apk").exists());
	}

	@Test
	public void appListsUninstalledAppsMovesToGameAndDropsRowsWithoutFile() throws Exception {
		ActivityController<AppBackupList> controller = tab("app");
		Activity app = controller.get();
		assertEquals(Arrays.asList("Chess", "Notes"), titles(list(app)));

		tap(list(app), "Chess");
		menu(app, R.string.move_to_game);
		assertEquals(Arrays.asList("Notes"), titles(list(app)));
		assertEquals(1, category("com.example.chess"));
		// A fresh game tab shows Chess, so the move was stored and not only removed from this
		// list.
		assertEquals(Arrays.asList("Chess"), titles(list(tab("game").get())));

		// The install result comes back with an unrelated package installed, so Notes stays
		// uninstalled. Its file is then deleted, and pausing and resuming the tab drops its row
		// from both the list and the backup database.
		returnAfterInstalling(app, askInstall(app, "Notes", "notes.apk"), "cam", "com.example.drawn", "Drawn", 1);
		new File(backupDir(), "notes.apk").delete();
		controller.pause().resume();
		assertEquals(Arrays.asList(), titles(list(app)));
		assertFalse(new BackupAppDB(app()).isExist("com.example.notes"));
	}

	@Test
	public void gameListsGamesInstallsDeletesAndMovesToApp() throws Exception {
		Activity app = tab("app").get();
		tap(list(app), "Chess");
		tap(list(app), "Notes");
		menu(app, R.string.move_to_game);
		Activity game = tab("game").get();
		assertEquals(Arrays.asList("Chess", "Notes"), titles(list(game)));

		// The install request for Chess is kept and answered only at the end, after Chess has
		// moved back to app and Notes was deleted.
		IntentForResult asked = askInstall(game, "Chess", "chess.apk");
		// Only Chess is checked in this new game activity, from the install tap, so move to app
		// acts on it alone.
		menu(game, R.string.move_to_app);
		assertEquals(Arrays.asList("Notes"), titles(list(game)));
		assertEquals(0, category("com.example.chess"));

		tap(list(game), "Notes");
		menu(game, R.string.delete);
		assertEquals(Arrays.asList(), titles(list(game)));
		assertFalse(new File(backupDir(), "notes.apk").exists());
		assertEquals(Arrays.asList("Chess"), titles(list(tab("app").get())));
		returnAfterInstalling(game, asked, "cam", "com.example.drawn", "Drawn", 1);
	}

	@Test
	public void installedListsBackupsOfInstalledAppsInstallsAndDeletes() throws Exception {
		Activity installed = tab("installed").get();
		assertEquals(Arrays.asList("Camera"), titles(list(installed)));

		askInstall(installed, "Camera", "com.example.cam.apk");
		// Camera stays checked after the install request, so delete removes its row and its backup
		// file.
		menu(installed, R.string.delete);
		assertEquals(Arrays.asList(), titles(list(installed)));
		assertFalse(new BackupAppDB(app()).isExist("com.example.cam"));
		assertFalse(new File(backupDir(), "com.example.cam.apk").exists());
	}

	@Test
	public void installerReturnRescansOnlyAppsChangedSinceLastScan() throws Exception {
		Activity installed = tab("installed").get();
		IntentForResult asked = askInstall(installed, "Camera", "com.example.cam.apk");

		// Camera gets version 6 with a future timestamp; Chess is installed with its APK dated 0,
		// older than any scan.
		new File(TestHost.install("cam", "com.example.cam", "Camera", 6).applicationInfo.sourceDir)
				.setLastModified(System.currentTimeMillis() + 1000);
		new File(TestHost.install("chess", "com.example.chess", "Chess", 7).applicationInfo.sourceDir)
				.setLastModified(0);
		adaptiveIcon("com.example.cam");
		// A cancelled installer still starts the rescan. Camera's row moves to version 6, while
		// Chess gets no row because its timestamp shows no change since the last scan.
		shadowOf(installed).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

		Cursor cam = new AppInfoDB(app()).getAppInfo("com.example.cam");
		cam.moveToFirst();
		assertEquals(6, cam.getInt(3));
		assertFalse(new AppInfoDB(app()).isExist("com.example.chess"));
		assertEquals(Arrays.asList("Camera"), titles(list(installed)));
	}
}
