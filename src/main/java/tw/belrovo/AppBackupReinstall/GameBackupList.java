/*
 * Shows backed-up games (category 1 rows of BackupAppDB) that are not present in AppInfoDB. The
 * user can tick rows, filter them by title and act on the ticked ones. showAll rebuilds the list
 * from the database on create, on resume and after each change, dropping rows whose saved file is
 * gone. The options menu installs, deletes or recategorizes the ticked entries. After an install
 * returns, onActivityResult refreshes AppInfoDB from the installed packages and calls showAll, so
 * packages now recorded there drop out. Tick state lives in the row maps, which the search filter
 * shares with listItem.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameBackupList extends Activity {

	/**
	 * Holds the full result of the last showAll; the search filter reads it, and queryItem holds
	 * references to the same maps.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private MySimpleAdapter listItemAdapter;
	private ListView myListView;
	/**
	 * Never assigned, so it keeps its default 0 as the install request code.
	 */
	private static int INSTALL_RESULT_CODE;
	private File myDataPath;
	private EditText searchEdit;
	private ArrayList<HashMap<String, Object>> queryItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_list);
		myListView = (ListView) findViewById(R.id.myBackupList);

		searchEdit = (EditText) findViewById(R.id.searchEdit);

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		File SDCardpath = Environment.getExternalStorageDirectory();
		// Creates the AppBackup folder on external storage if it is missing.
		myDataPath = new File(SDCardpath.getAbsolutePath() + "/AppBackup");
		if (!myDataPath.exists())
			myDataPath.mkdirs();

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1,
					int position, long id) {
				Log.i("position", "Alex " + position);
				Map<String, Object> map = (Map<String, Object>) listItemAdapter
						.getItem(position);
				// Toggles the flag in the shared row map and redraws; the menu actions later read
				// this same flag.
				Boolean isChecked = (Boolean) map.get("ItemCheckBox");

				if (isChecked) {
					map.put("ItemCheckBox", false);
				} else {
					map.put("ItemCheckBox", true);
				}
				listItemAdapter.notifyDataSetChanged();

			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rebuilds the filter from listItem on each keystroke. A title matches if it
				// contains the query case-insensitively, so "ab" matches "Crab Run". Titles
				// shorter than the query are skipped before the substring test.
				int textlength = searchEdit.getText().length();
				queryItem = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < listItem.size(); i++) {
					String itemTitle = (String) listItem.get(i).get("ItemTitle");
					if (textlength <= itemTitle.length()) {
						if (itemTitle
								.toLowerCase()
								.indexOf(
										searchEdit.getText().toString()
												.toLowerCase()) != -1)
							queryItem.add(listItem.get(i));
					}
				}

				// Replaces the adapter with the filtered rows, so the menu actions act only on
				// what is currently listed. Ticks persist because the maps are shared.
				listItemAdapter = new MySimpleAdapter(GameBackupList.this,
						queryItem, R.layout.list_items, new String[] {
								"ItemImage", "ItemTitle", "ItemText",
								"ItemKey" }, new int[] { R.id.ItemImage,
								R.id.ItemTitle, R.id.ItemText, R.id.ItemKey });
				myListView.setAdapter(listItemAdapter);

			}

		});

		// showAll runs here and again in onResume, which follows onCreate, so the list is built
		// twice on first start.
		showAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAll();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.install)).setIcon(R.drawable.ic_menu_rotate);
		menu.add(0, 1, 1, getString(R.string.delete)).setIcon(R.drawable.ic_menu_delete);
		menu.add(0, 2, 2, getString(R.string.move_to_app)).setIcon(R.drawable.ic_menu_upload);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		AppInfoDB appInfoDB = new AppInfoDB(this);
		BackupAppDB backupAppDB = new BackupAppDB(this);

		switch (item.getItemId()) {
		case 0: // Install
			// Starts one package-installer activity per ticked row, using the saved file path from
			// cursor column 7 (sourceDir). Rows missing from the table are skipped.
			for (int i = 0; i < listItemAdapter.getCount(); i++) {
				Map<String, Object> map = (Map<String, Object>) listItemAdapter
						.getItem(i);
				Boolean isChecked = (Boolean) map.get("ItemCheckBox");
				if (isChecked) {
					String packageName = (String) map.get("ItemKey");
					Cursor myBackupCursor = backupAppDB.getAppInfo(packageName);
					if (myBackupCursor.moveToFirst()) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(myBackupCursor.getString(7))), "application/vnd.android.package-archive");
						startActivityForResult(intent, INSTALL_RESULT_CODE);
					}
					myBackupCursor.close();
				}
			}

			break;
		case 1: // Delete
			for (int i = 0; i < listItemAdapter.getCount(); i++) {
				Map<String, Object> map = (Map<String, Object>) listItemAdapter
						.getItem(i);
				Boolean isChecked = (Boolean) map.get("ItemCheckBox");
				if (isChecked) {
					String packageName = (String) map.get("ItemKey");
					Cursor myBackupCursor = backupAppDB.getAppInfo(packageName);
					if (myBackupCursor.moveToFirst()) {
						// Removes the table row first, then the saved package file at the stored
						// path.
						File file = new File(myBackupCursor.getString(7));
						backupAppDB.delete(packageName);
						file.delete();

					}
					myBackupCursor.close();

				}
			}

			showAll();
			break;
		case 2: // Move to APP
			for (int i = 0; i < listItemAdapter.getCount(); i++) {
				Map<String, Object> map = (Map<String, Object>) listItemAdapter
						.getItem(i);
				Boolean isChecked = (Boolean) map.get("ItemCheckBox");
				if (isChecked) {
					String packageName = (String) map.get("ItemKey");
					Cursor myBackupCursor = backupAppDB.getAppInfo(packageName);
					if (myBackupCursor.moveToFirst()) {
						// Rewrites the row with category 0 and every other column copied, moving
						// it from the game list to the app list; showAll then drops it here.
						backupAppDB
								.update(myBackupCursor.getString(0),
										myBackupCursor.getString(1),
										myBackupCursor.getString(2),
										myBackupCursor.getInt(3),
										0,
										myBackupCursor.getLong(5),
										myBackupCursor.getBlob(6),
										myBackupCursor.getString(7),
										myBackupCursor.getString(8));

					}
					myBackupCursor.close();

				}
			}

			showAll();
			break;
		}

		appInfoDB.close();
		backupAppDB.close();

		return super.onOptionsItemSelected(item);
	}

	public void showAll() {

		SharedPreferences settings = getSharedPreferences("Preference",
				MODE_PRIVATE);
		listItem = new ArrayList<HashMap<String, Object>>();
		BackupAppDB backupApp = new BackupAppDB(this);
		AppInfoDB appInfoDB = new AppInfoDB(this);

		// Only category 1 rows are read. The cursor is walked by index and closed before the
		// helper that owns it.
		Cursor myCursor = backupApp.selectGame();

		for (int i = 0; i < myCursor.getCount(); i++) {
			myCursor.moveToPosition(i);
			File file = new File(myCursor.getString(7));
			
			// A row whose saved file no longer exists is deleted from the table and skipped.
			if (!file.exists()){
				backupApp.delete(myCursor.getString(0));
				continue;
			}else if(!appInfoDB.isExist(myCursor.getString(0))){
				// Only packages absent from AppInfoDB are listed. The icon blob is decoded back
				// into a drawable, and ItemSize is filled from the version column (8).
				HashMap<String, Object> map = new HashMap<String, Object>();
				byte[] icon = myCursor.getBlob(6);
				Drawable iconD = Drawable.createFromStream(
						new ByteArrayInputStream(icon), "");

				map.put("ItemImage", iconD);
				map.put("ItemTitle", myCursor.getString(1));
				map.put("ItemText", myCursor.getString(2));
				map.put("ItemCheckBox", false);
				map.put("ItemKey", myCursor.getString(0));
				map.put("ItemSize", myCursor.getString(8));
				listItem.add(map);
			}
			
			
		}
		myCursor.close();

		listItemAdapter = new MySimpleAdapter(GameBackupList.this, listItem,
				R.layout.list_items, new String[] { "ItemImage", "ItemTitle",
						"ItemText", "ItemKey" }, new int[] { R.id.ItemImage,
						R.id.ItemTitle, R.id.ItemText, R.id.ItemKey });
		myListView.setAdapter(listItemAdapter);
		
		backupApp.close();
		appInfoDB.close();

	}

	public String getSizeName(Long size) {
		// Truncates to whole kilobytes and switches to megabytes only above 1024 KB. For example,
		// 3,145,728 bytes gives 3072 KB, shown as "3.00MB", while 1,048,576 bytes gives exactly
		// 1024 and stays "1024KB".
		int kb = (int) (size / 1024);
		String s;
		if (kb > 1024) {
			double mb = kb / 1024.0;
			DecimalFormat df = new DecimalFormat("0.00");
			s = String.valueOf(df.format(mb)) + "MB";
		} else {
			s = String.valueOf(kb) + "KB";
		}
		return s;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == INSTALL_RESULT_CODE) {
			SharedPreferences settings = getSharedPreferences("Preference",
					MODE_PRIVATE);
			// Time of the last scan; it is 0 on first use, so every non-system package is scanned
			// then.
			Long updateTime = settings.getLong("updateTime", 0L);

			AppInfoDB appInfoDB = new AppInfoDB(this);
			List<PackageInfo> packs = getPackageManager()
					.getInstalledPackages(0);
			for (int i = 0; i < packs.size(); i++) {
				PackageInfo p = packs.get(i);
				if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
					continue;
				File file = new File(p.applicationInfo.sourceDir);

				// Skips packages whose installed file was last modified before the previous scan.
				if (new Date(file.lastModified()).getTime() < updateTime) {
					continue;
				}

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Drawable d = p.applicationInfo.loadIcon(getPackageManager());
				Bitmap bitmap = AppBackupReinstall.toBitmap(d);
				// The icon is stored as PNG bytes; PNG is lossless, so the quality value 20 has no
				// effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 20, stream);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				String lastModDate = sdf.format(new Date(file.lastModified()));
				// Records the package with category 0, updating an existing AppInfoDB row or
				// inserting a new one.
				if (appInfoDB.isExist(p.packageName))
					appInfoDB.update(p.packageName, p.applicationInfo
							.loadLabel(getPackageManager()).toString(),
							lastModDate, p.versionCode, 0,
							file.length(), stream.toByteArray(),
							p.applicationInfo.sourceDir, p.versionName);
				else
					appInfoDB.insert(p.packageName, p.applicationInfo
							.loadLabel(getPackageManager()).toString(),
							lastModDate, p.versionCode, 0,
							file.length(), stream.toByteArray(),
							p.applicationInfo.sourceDir, p.versionName);
			}
			appInfoDB.close();

			// The scan time is saved only after all packages are written. The list is then rebuilt
			// so newly recorded packages leave it.
			settings.edit().putLong("updateTime", new Date().getTime())
					.commit();
			showAll();

		}
	}

}
