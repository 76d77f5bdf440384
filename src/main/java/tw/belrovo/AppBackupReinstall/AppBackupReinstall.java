/*
 * Lists the user's installed non-system apps from a local SQLite cache, lets them filter and check
 * entries, and either copies the checked apps' APK files into an AppBackup folder on external
 * storage or starts uninstall prompts for them. On first run a worker thread fills AppInfoDB from
 * the package manager and BackupAppDB from APKs already in that folder. After that, showAll
 * rebuilds listItem from AppInfoDB on a worker thread and posts to the handler, so the adapter is
 * attached on the main thread. The filtered list holds the same row maps as listItem, so a
 * checkbox set in one is seen through the other. Worker threads report progress through handler
 * message codes 0 to 3.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppBackupReinstall extends Activity {
	private ListView myListView;
	private AppListAdapter listItemAdapter;
	private ProgressDialog myDialog;
	private EditText searchEdit;
	/**
	 * Every row built by showAll, keyed ItemImage, ItemTitle, ItemText, ItemCheckBox, ItemStatus,
	 * ItemKey (the package name) and ItemSize; the search filter reads it but never changes it.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Rows of listItem whose title contains the search text; it holds the same map objects, not
	 * copies.
	 */
	private ArrayList<HashMap<String, Object>> queryItem;
	private Button blButn;
	private File myDataPath;
	/**
	 * Request code for uninstall prompts, matched in onActivityResult.
	 */
	private static Integer REMOVE_RESULT_CODE = 3;
	/**
	 * Set by the first-load thread just before it posts message 2 (this field) or 3 (backAppPath),
	 * so the progress dialog can show it.
	 */
	private String loadAppName = "";
	private String backAppPath = "";
	/**
	 * Runs on the main thread: 0 reloads the list with nothing checked, 1 attaches the current
	 * adapter and clears the search box, and 2 and 3 show the app or backup file being loaded in
	 * myDialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				showAll(false);
			else if (msg.what == 1) {
				if (myListView != null)
					myListView.setAdapter(listItemAdapter);
				if (searchEdit != null)
					searchEdit.setText("");
			} else if (msg.what == 2) {
				myDialog.setMessage(loadAppName);
			} else if (msg.what == 3) {
				myDialog.setTitle("Load backuped apps in SD card");
				myDialog.setMessage(backAppPath);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		blButn = (Button) findViewById(R.id.blButn);
		myListView = (ListView) findViewById(R.id.myListView);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		Random rand = new Random();
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		// With equal odds, the banner goes either at the end or at the top of mainLayout.
		if(rand.nextInt(2)==0)
			layout.addView(adView);
		else
			layout.addView(adView, 0);		
		adView.loadAd(new AdRequest());

		File SDCardpath = Environment.getExternalStorageDirectory();
		myDataPath = new File(SDCardpath.getAbsolutePath() + "/AppBackup");
		// mkdirs also creates missing parent folders; its result is not checked.
		if (!myDataPath.exists())
			myDataPath.mkdirs();

		SharedPreferences settings = getSharedPreferences("Preference",
				Context.MODE_PRIVATE);
		// Launch counter, incremented on every onCreate below.
		int useTimes = settings.getInt("tw.belrovo.HDCallerID", 0);

		// The promotion screen opens at most once, because the flag is stored before it starts. It
		// opens only when the other package is absent and the counter exceeds 3, so from the fifth
		// launch on, since the counter is read before this launch's increment.
		if (!settings.getBoolean("Promote_HDCallerID", false)) {
			boolean isInstallHDCallerID = false;

			try {		
				PackageManager pm = this.getPackageManager(); 
				// Throws NameNotFoundException when the package is not installed, which leaves the
				// flag false.
				pm.getApplicationInfo("tw.belrovo.HDCallerID", 0);
				isInstallHDCallerID = true;
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (!isInstallHDCallerID && useTimes > 3) {
				settings.edit().putBoolean("Promote_HDCallerID", true).commit();
				Intent intent = new Intent();
				intent.setClass(AppBackupReinstall.this,
						PromoteHDcallerid.class);
				startActivity(intent);
			}
		}
		settings.edit()
				.putInt("tw.belrovo.HDCallerID",
						settings.getInt("tw.belrovo.HDCallerID", 0) + 1).commit();

		// AppList version Dialog
		if (settings.getBoolean("AppBackupList", true)) {
			// The notice defaults to showing and is switched off right after it is first shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.notify_title));
			builder.setMessage(getString(R.string.notify));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			settings.edit().putBoolean("AppBackupList", false).commit();
		}

		// BackupList Button Listener
		blButn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent backupListIntent = new Intent();
				backupListIntent.setClass(AppBackupReinstall.this,
						BackupListTab.class);
				startActivity(backupListIntent);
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
				// Rebuilds the filtered adapter on every keystroke, using a case-insensitive
				// substring match against ItemTitle.
				if (listItem != null && myListView != null) {
					int textlength = searchEdit.getText().length();
					queryItem = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < listItem.size(); i++) {
						// get the item name
						String itemTitle = (String) listItem.get(i).get(
								"ItemTitle");
						// compare with the input String by user
						if (textlength <= itemTitle.length()) {
							// Titles shorter than the query are skipped first; for example, the
							// query "map" matches "Street Maps" because "street maps" contains
							// "map".
							if (itemTitle.toLowerCase().indexOf(
									searchEdit.getText().toString()
											.toLowerCase()) != -1)
								queryItem.add(listItem.get(i));
						}
					}
					// Only these four keys are bound to views; ItemCheckBox is toggled in the same
					// maps by the item click listener.
					listItemAdapter = new AppListAdapter(
							AppBackupReinstall.this,
							queryItem,
							R.layout.list_items,
							new String[] { "ItemImage", "ItemTitle",
									"ItemText", "ItemKey" },
							new int[] { R.id.ItemImage, R.id.ItemTitle,
									R.id.ItemText, R.id.ItemKey });
					myListView.setAdapter(listItemAdapter);
				}
			}

		});
		// Starts empty so the search listener has a list before the first load finishes.
		listItem = new ArrayList<HashMap<String, Object>>();
		// initial is stored only after the installed-app pass completes, so if that pass throws,
		// the full first load runs again on the next launch.
		boolean initial = settings.getBoolean("initial", false);
		if (!initial) {
			// The field is assigned here so that handler messages 2 and 3 update this dialog; the
			// loader dismisses it in finally.
			myDialog = ProgressDialog.show(this,
					getString(R.string.first_time_load),
					getString(R.string.loading), true);
			new Thread() {
				@Override
				public void run() {
					AppInfoDB appInfoDB = new AppInfoDB(AppBackupReinstall.this);
					BackupAppDB backupAppDB = new BackupAppDB(
							AppBackupReinstall.this);
					try {
						List<PackageInfo> packs = getPackageManager()
								.getInstalledPackages(0);
						for (int i = 0; i < packs.size(); i++) {
							PackageInfo p = packs.get(i);
							// System apps are skipped, so only user-installed packages are cached.
							if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
								continue;
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							Bitmap bitmap = toBitmap(p.applicationInfo
									.loadIcon(getPackageManager()));
							// Icons are stored as PNG bytes; PNG is lossless, so the quality
							// argument 20 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 20,
									stream);
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy/MM/dd");
							File file = new File(
									p.applicationInfo.sourceDir);
							// modifyDate is the APK file's modification time, formatted as year,
							// month and day separated by slashes.
							String lastModDate = sdf.format(new Date(file
									.lastModified()));
							// This call stores exclude as 0 and stores the APK's length in bytes
							// as size.
							appInfoDB.insert(
									p.packageName,
									p.applicationInfo
											.loadLabel(getPackageManager())
											.toString(), lastModDate,
									p.versionCode, 0, file.length(),
									stream.toByteArray(),
									p.applicationInfo.sourceDir, p.versionName);
						
							bitmap.recycle();
							loadAppName = p.applicationInfo
									.loadLabel(getPackageManager()).toString();
							handler.sendEmptyMessage(2);

						}

						// Marks the cache as built and records the time it was built.
						SharedPreferences settings = getSharedPreferences(
								"Preference", Context.MODE_PRIVATE);
						settings.edit().putBoolean("initial", true).commit();
						settings.edit().putLong("updateTime",
								new Date().getTime()).commit();
						
						// Each APK already in the backup folder is read as an archive and recorded
						// in BackupAppDB; a file that fails is logged and skipped without stopping
						// the rest.
						for (String filePath : getBackupFiles(myDataPath)) {
							try {
								PackageInfo p = getPackageManager()
										.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
								ApplicationInfo appInfo = p.applicationInfo;
								// Pointing both source paths at the archive lets the package
								// manager load the icon and label from an APK that is not
								// installed.
								appInfo.sourceDir = filePath;
								appInfo.publicSourceDir = filePath;
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								Bitmap bitmap = toBitmap(getPackageManager()
										.getApplicationIcon(appInfo));
								bitmap.compress(Bitmap.CompressFormat.PNG, 20,
										stream);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy/MM/dd");
								File file = new File(filePath);
								String lastModDate = sdf.format(new Date(file
										.lastModified()));
								// The stored path is rebuilt from myDataPath and the file name,
								// which for files listed from that folder names the same file as
								// filePath.
								backupAppDB.insert(
										p.packageName,
										getPackageManager().getApplicationLabel(appInfo)
												.toString(), lastModDate,
										p.versionCode, 0, file.length(),
										stream.toByteArray(),myDataPath+"/"+file.getName(), p.versionName);
								bitmap.recycle();
								backAppPath = filePath;
								handler.sendEmptyMessage(3);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						
						// Reached only when both passes finish; message 0 then calls showAll on
						// the main thread.
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						appInfoDB.close();
						backupAppDB.close();
						// Runs on success or failure, so the dialog is closed even after an
						// exception.
						myDialog.dismiss();
					}
				}
			}.start();
		} else {
			showAll(false);
		}

		// listView's list item click listener
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter's item is the same map as the one in listItem, so the toggle
				// survives filter changes and is what the backup and uninstall menu actions read.
				Map map = (Map) listItemAdapter.getItem(position);
				boolean isChecked = (Boolean) map.get("ItemCheckBox");
				if (isChecked) {
					map.put("ItemCheckBox", false);
				} else {
					map.put("ItemCheckBox", true);
				}
				listItemAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another activity, such as the backup list or an uninstall prompt,
		// rebuilds the list from AppInfoDB, drops apps whose APK is gone and clears all checks.
		showAll(false);
	}

	/**
	 * Returns the absolute paths of regular files ending in .apk directly inside path, without
	 * looking in subfolders; the list is empty when listFiles returns null.
	 */
	public List<String> getBackupFiles(File path) {
		List<String> fileList = new ArrayList<String>();
		File[] file = path.listFiles();
		if (file == null)
			return fileList;

		for (int i = 0; i < file.length; i++) {
			if (!file[i].isDirectory()
					&& file[i].getAbsolutePath().endsWith(".apk"))
				fileList.add(file[i].getAbsolutePath());
		}

		return fileList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 5 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, getString(R.string.backup)).setIcon(
				R.drawable.ic_menu_save);
		menu.add(0, 1, 1, getString(R.string.uninstall)).setIcon(
				R.drawable.ic_menu_delete);
		menu.add(0, 2, 2, getString(R.string.backup_list)).setIcon(
				R.drawable.ic_menu_rotate);
		menu.add(0, 3, 3, getString(R.string.select_all)).setIcon(
				R.drawable.ic_menu_add);
		menu.add(0, 4, 4, getString(R.string.select_none)).setIcon(
				R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 5, 5, getString(R.string.more_apps)).setIcon(
				android.R.drawable.ic_menu_more);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Backs up checked rows on a worker thread, reading from listItemAdapter, so only checked
		// rows visible under the current filter are processed.
		case 0: {
			myDialog = ProgressDialog.show(this, null,
					getString(R.string.backuping), true);
			new Thread() {
				@Override
				public void run() {
					AppInfoDB appInfoDB = new AppInfoDB(
							AppBackupReinstall.this);
					BackupAppDB backupAppDB = new BackupAppDB(
							AppBackupReinstall.this);
					try {
						for (int i = 0; i < listItemAdapter.getCount(); i++) {
							Map map = (Map) listItemAdapter.getItem(i);
							boolean isChecked = (Boolean) map
									.get("ItemCheckBox");
							if (!isChecked)
								continue;
							String packageName = (String) map.get("ItemKey");
							Cursor cursor = appInfoDB.getAppInfo(packageName);
							// Columns are read by index in AppInfoDB's order: 1 name, 2
							// modifyDate, 3 versionCode, 5 size, 6 icon, 8 version.
							if (cursor.moveToFirst()) {
								PackageInfo p = getPackageManager().getPackageInfo(
										packageName, 0);
								File file = new File(p.applicationInfo.sourceDir);

								if (backupAppDB.isExist(packageName)) {
									Cursor backupAppCursor = backupAppDB
											.getAppInfo(packageName);
									if (backupAppCursor.moveToLast()) {
										// An existing backup is replaced only when the installed
										// versionCode is strictly higher than that of the last
										// backup row. For example, installed 12 over backup 10
										// copies the file, while 10 over 10 does nothing. Column 4
										// of the backup row is kept.
										if (cursor.getInt(3) > backupAppCursor
												.getInt(3)) {
											if (copy(file, packageName + ".apk")) {
												backupAppDB
														.update(packageName,
																cursor.getString(1),
																cursor.getString(2),
																cursor.getInt(3),
																backupAppCursor
																		.getInt(4),
																cursor.getLong(5),
																cursor.getBlob(6),
																myDataPath+"/"+packageName+".apk",
																cursor.getString(8));
											}
										}
									}
									backupAppCursor.close();
								} else if (copy(file, packageName + ".apk")) {
									backupAppDB.insert(packageName,
											cursor.getString(1),
											cursor.getString(2),
											cursor.getInt(3), 0,
											cursor.getLong(5), cursor.getBlob(6),
											myDataPath+"/"+packageName+".apk", cursor.getString(8));
								}
							}
							// Closed for each checked row, whether or not it was found.
							cursor.close();
						}

						// Reloads the list with everything unchecked and with each row's backup
						// status updated.
						handler.sendEmptyMessage(0);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						appInfoDB.close();
						backupAppDB.close();
						myDialog.dismiss();
					}
				}
			}.start();
			break;
		}
		case 1:
			// Starts one uninstall prompt for each checked row in the current adapter; the list is
			// reloaded in onRestart when the user returns, not here.
			for (int i = 0; i < listItemAdapter.getCount(); i++) {
				Map map = (Map) listItemAdapter.getItem(i);
				boolean isChecked = (Boolean) map.get("ItemCheckBox");
				if (!isChecked)
					continue;
				String packageName = (String) map.get("ItemKey");

				Uri packageURI = Uri.parse("package:" + packageName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageURI);
				startActivityForResult(uninstallIntent, REMOVE_RESULT_CODE);
			}
			break;
		case 2:
			Intent backupListIntent = new Intent();
			backupListIntent.setClass(AppBackupReinstall.this,
					BackupListTab.class);

			startActivity(backupListIntent);
			break;
		case 3:
			// Rebuilds the whole list with every box checked, and clears the search through
			// message 1.
			showAll(true);
			break;
		case 4:
			showAll(false);
			break;

		case 5:
			// Opens a store search for this publisher's apps.
			Uri uri = Uri.parse("market://search?q=pub:ExampleDeveloper");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies srcPath into myDataPath under fileName in 1 KB chunks, overwriting any file already
	 * there. Returns false for paths containing app-private or on any exception, and true
	 * otherwise.
	 */
	public boolean copy(File srcPath, String fileName) {
		try {
			// apps installed under app-private are not copied
			if (!srcPath.getAbsolutePath().contains("app-private")) {
				// try-with-resources closes both streams even when a read or write throws.
				try (FileInputStream fis = new FileInputStream(srcPath);
						FileOutputStream fos = new FileOutputStream(new File(myDataPath
								+ "/" + fileName))) {
					byte[] buf = new byte[1024];
					int len;
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}

					fos.flush();
				}
			} else
				return false;

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * show all items of the AppInfo database or delete some unexisted items
	 * from AppInfo database
	 * 
	 * @param selectAll whether every item starts checked
	 */
	public void showAll(boolean selectAll) {
		// The adapter built here is attached only when message 1 reaches the handler, which also
		// clears the search.
		final boolean select = selectAll;
		final ProgressDialog myDialog = ProgressDialog.show(this, null,
				"Loading", true);
		new Thread() {
			@Override
			public void run() {
				BackupAppDB backupApp = new BackupAppDB(AppBackupReinstall.this);
				AppInfoDB appInfoDB = new AppInfoDB(AppBackupReinstall.this);
				try {
					HashMap<String, Object> map;
					// The field is replaced with a fresh list rather than cleared, so the filter,
					// which reads the field, sees either the old list or the new one.
					listItem = new ArrayList<HashMap<String, Object>>();
					// Rows come ordered by name, ascending.
					Cursor myCursor = appInfoDB.select();
					for (int i = 0; i < myCursor.getCount(); i++) {
						myCursor.moveToPosition(i);
						File file = new File((myCursor.getString(7)));
						// Entries whose APK no longer exists, such as uninstalled apps, are
						// deleted from the cache and left out of the list.
						if (!file.exists()) {
							appInfoDB.delete(myCursor.getString(0));
							continue;
						}
						map = new HashMap<String, Object>();
						byte[] icon = myCursor.getBlob(6);
						// The stored PNG bytes are decoded back into a Drawable for the row.
						Drawable iconD = Drawable.createFromStream(
								new ByteArrayInputStream(icon), "");

						map.put("ItemImage", iconD);
						map.put("ItemTitle", myCursor.getString(1));
						map.put("ItemText", myCursor.getString(2));
						if (select)
							map.put("ItemCheckBox", true);
						else
							map.put("ItemCheckBox", false);

						// ItemStatus is "1" when BackupAppDB has a row for the package and "0"
						// otherwise.
						if (backupApp.isExist(myCursor.getString(0)))
							map.put("ItemStatus", "1");
						else
							map.put("ItemStatus", "0");
						map.put("ItemKey", myCursor.getString(0));
						map.put("ItemSize", getSizeName(myCursor.getLong(5)));
						listItem.add(map);
					}
					myCursor.close();
					listItemAdapter = new AppListAdapter(AppBackupReinstall.this,
							listItem, R.layout.list_items, new String[] {
									"ItemImage", "ItemTitle", "ItemText",
									"ItemKey" }, new int[] { R.id.ItemImage,
									R.id.ItemTitle, R.id.ItemText, R.id.ItemKey });

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					appInfoDB.close();
					backupApp.close();
					myDialog.dismiss();
					// Sent even after an error, so the handler attaches whichever adapter is
					// current.
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Converts to whole kilobytes by integer division and switches to megabytes above 1024 KB. For
	 * example, 1,572,864 bytes is 1536 KB, shown as 1.50MB, while exactly 1,048,576 bytes is 1024
	 * KB, which is not above the limit, so it shows as 1024KB.
	 */
	public String getSizeName(Long size) {
		String sizeName = "";
		int kb = (int) (size / 1024);
		if (kb > 1024) {
			double mb = ((double) kb) / 1024;
			DecimalFormat df = new DecimalFormat("0.00");
			sizeName = String.valueOf(df.format(mb)) + "MB";
		} else {
			sizeName = String.valueOf(kb) + "KB";
		}
		return sizeName;
	}

	/**
	 * An app icon as a bitmap to store. An icon that holds none, such as an adaptive or vector
	 * icon, is drawn into a new one at its own size.
	 */
	static Bitmap toBitmap(Drawable icon) {
		if (icon instanceof BitmapDrawable)
			return ((BitmapDrawable) icon).getBitmap();
		// Math.max keeps each side at least 1 pixel, since the intrinsic size is -1 for drawables
		// that have none and createBitmap rejects sizes of zero or below.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
				Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bitmap;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// After an uninstall prompt returns, the main thread pauses for 800 ms; other request
		// codes get no extra handling.
		if (reqCode == REMOVE_RESULT_CODE)
			try {
				Thread.sleep(800);
			} catch (Exception ex) {
			}
	}

}
