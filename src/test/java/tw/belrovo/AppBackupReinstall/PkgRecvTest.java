/*
 * Tests the package broadcast receiver. An added package gets a row in the app database and
 * appears on the next launch, a repeat add leaves that row unchanged, and a removal deletes it.
 * The main screen is launched and closed first, so its first-launch scan runs before Camera
 * exists; the broadcast is then the only way Camera's row can be made.
 */
package tw.belrovo.AppBackupReinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.belrovo.AppBackupReinstall.TestHost.*;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PkgRecvTest {

	/**
	 * Delivers a package broadcast as the system does: to the receiver that the manifest's filter
	 * (action and data scheme) resolves it to. Robolectric's own sendBroadcast registers manifest
	 * receivers by action alone, so it drops every broadcast that carries data.
	 */
	private static void broadcast(String action, String packageName) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		// The package manager matches the manifest filter on both the action and the package data
		// scheme, and exactly one receiver must match.
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		Class<?> receiver = Class.forName(receivers.get(0).activityInfo.name);
		((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app(), intent);
	}

	private static String label(String packageName) {
		Cursor row = new AppInfoDB(app()).getAppInfo(packageName);
		// Null when the package has no row.
		return row.moveToFirst() ? row.getString(1) : null;
	}

	@Test
	public void addedPackageIsRecordedAndListedAndRemovedPackageIsDeleted() throws Exception {
		launch().pause().stop().destroy();
		PackageInfo cam = install("cam", "com.example.cam", "Camera", 5);
		adaptiveIcon("com.example.cam");

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cam");
		Cursor row = new AppInfoDB(app()).getAppInfo("com.example.cam");
		assertTrue(row.moveToFirst());
		assertEquals("Camera", row.getString(1));
		assertEquals(5, row.getInt(3));
		assertEquals(new File(cam.applicationInfo.sourceDir).length(), row.getLong(5));
		assertTrue(row.getBlob(6).length > 0);
		assertEquals(cam.applicationInfo.sourceDir, row.getString(7));
		assertEquals("5.0", row.getString(8));
		ListView list = launch().get().findViewById(R.id.myListView);
		assertEquals(Arrays.asList("App Backup & Reinstall", "Camera"), titles(list));

		install("cam", "com.example.cam", "Camera 2", 6);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cam");
		// The repeat add, labelled Camera 2 at version 6, keeps the stored label, so an existing
		// row is not overwritten.
		assertEquals("Camera", label("com.example.cam"));

		shadowOf(app().getPackageManager()).removePackage("com.example.cam");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.cam");
		assertFalse(new AppInfoDB(app()).isExist("com.example.cam"));
	}
}
