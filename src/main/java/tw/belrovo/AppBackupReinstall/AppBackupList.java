/*
 * Lists the backups from BackupAppDB.selectApp whose package has no row in AppInfoDB, pruning
 * backup rows whose APK file no longer exists, and lets the user filter by title and tick rows.
 * The options menu installs, deletes, or rewrites each checked row's database entry with its fifth
 * argument set to 1. Install results trigger a refresh of AppInfoDB from installed non-system
 * packages. Here showAll runs synchronously on the calling thread and attaches the adapter
 * directly, and it runs again on every onResume.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.Random;

public class AppBackupList extends Activity {
	/**
	 * Never assigned, so it is 0; it serves both as the install request code and as the match in
	 * onActivityResult.
	 */
	private static int INSTALL_RESULT_CODE;
	private ListView myListView;
    private EditText searchEdit;
    private File myDataPath;  
    private MySimpleAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Holds the same map objects as listItem, so checkbox flags set while filtering carry back to
	 * the full list.
	 */
	private ArrayList<HashMap<String, Object>> queryItem;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create the main UI
		setContentView(R.layout.backup_list);
		myListView=(ListView)findViewById(R.id.myBackupList);
		searchEdit=(EditText)findViewById(R.id.searchEdit);
		//Create the AD
		Random random=new Random();
		AdView mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout mLayout = (LinearLayout)findViewById(R.id.mainLayout);
		// Random 0 or 1: on 0 the banner goes after the existing children, on 1 it is inserted at
		// index 0, on top.
		if(random.nextInt(2)==0)
			mLayout.addView(mAdView);
		else
			mLayout.addView(mAdView,0);
		AdRequest mRequest = new AdRequest();
		mAdView.loadAd(mRequest);
		
		File SDCardpath=Environment.getExternalStorageDirectory();
		myDataPath=new File(SDCardpath.getAbsolutePath()+"/AppBackup");
		// Creates the AppBackup folder, with any missing parents, under external storage if it is
		// absent.
		if(!myDataPath.exists())
		{
			myDataPath.mkdirs();
		}
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				@SuppressWarnings("unchecked")
		    	Map<String, Object> itemMap=(Map<String,Object>)AppBackupList.this.listItemAdapter.getItem(position);
				// Flips ItemCheckBox in the row's map; the menu actions act only on rows where
				// this flag is true.
				boolean checked=(Boolean)itemMap.get("ItemCheckBox");
				if(checked)
				{
					itemMap.put("ItemCheckBox", false);
				}
				else
				{
					itemMap.put("ItemCheckBox", true);
				}
				AppBackupList.this.listItemAdapter.notifyDataSetChanged();
			}
		}
		);
		searchEdit.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Start Query
				int textlength=AppBackupList.this.searchEdit.getText().length();
				queryItem=new ArrayList<HashMap<String, Object>>();
				for(int i=0;i<listItem.size();i++)
				{
					String item=(String)listItem.get(i).get("ItemTitle");
					// Titles shorter than the query are skipped, then the rest are matched as
					// case-insensitive substrings. Example: "mail" keeps "Gmail" and drops "Map".
					// An empty query matches all titles.
					if(textlength<=item.length())
					{
						if(item.toLowerCase().indexOf(searchEdit.getText().toString().toLowerCase())!=-1)
						{
							queryItem.add(listItem.get(i));
						}
					}
				}
				
				// Swapping the adapter makes the menu loops, which iterate listItemAdapter, act
				// only on the visible filtered rows.
				listItemAdapter=new MySimpleAdapter(AppBackupList.this,queryItem,R.layout.list_items,
			    		new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
			    		new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemKey});
				myListView.setAdapter(listItemAdapter);
				// End Query
			}
			
		});
		
		showAll();
	}
	protected void onResume()
	{
		super.onResume();
		// Because onResume follows onCreate, the list is loaded twice at start and again on every
		// return, picking up any database changes made meanwhile.
		showAll();
	}	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE,0,0,getString(R.string.install))
		.setIcon(R.drawable.ic_menu_rotate);
		menu.add(Menu.NONE,1,1,getString(R.string.delete))
		.setIcon(R.drawable.ic_menu_delete);
		menu.add(Menu.NONE,2,2,getString(R.string.move_to_game))
		.setIcon(R.drawable.ic_menu_upload);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		BackupAppDB resultBackupCheck;
		AppInfoDB resultAppInfo;
		
		resultAppInfo=new AppInfoDB(this);
		resultBackupCheck=new BackupAppDB(this);	
		switch(item.getItemId())
		{
			// Launches one installer per checked row, all with the same request code; column 7 of
			// the backup row is the APK path. Keys with no row are skipped.
			case 0:// Install
			{
				for(int i=0;i<listItemAdapter.getCount();i++)
		    	{
					@SuppressWarnings("unchecked")
			    	Map<String, Object> itemMap=(Map<String,Object>)listItemAdapter.getItem(i);
					boolean checked=(Boolean)itemMap.get("ItemCheckBox");
					if(checked)
					{
	    				String myKey=(String)itemMap.get("ItemKey");
	    				Cursor myBackupCursor=resultBackupCheck.getAppInfo(myKey);
	    				if(myBackupCursor.moveToFirst())
	    				{
	    					Intent intent=new Intent();
	    	                intent.setAction(android.content.Intent.ACTION_VIEW);
	    	                intent.setDataAndType(Uri.fromFile(new File(myBackupCursor.getString(7))), "application/vnd.android.package-archive");
	    	                startActivityForResult(intent, INSTALL_RESULT_CODE);
	    				}
	    				myBackupCursor.close();
					}
		    	}
			}break;
			// Removes the database row first, then deletes the APK file at column 7, then reloads
			// the list.
			case 1:
			{
				for(int i=0;i<listItemAdapter.getCount();i++)
		    	{
					@SuppressWarnings("unchecked")
			    	Map<String, Object> itemMap=(Map<String,Object>)listItemAdapter.getItem(i);
					boolean checked=(Boolean)itemMap.get("ItemCheckBox");
					if(checked)
					{

	    				String myKey=(String)itemMap.get("ItemKey");
	    				Cursor myBackupCursor=resultBackupCheck.getAppInfo(myKey);
	    				if(myBackupCursor.moveToFirst())
	    				{
	    					File deleteFile=new File(myBackupCursor.getString(7));
	    					resultBackupCheck.delete(myKey);
		    				deleteFile.delete();
	    				}
	    				myBackupCursor.close();
					}
		    	}
				showAll();
				
			}break;
			// Rewrites each checked row with every column copied from the cursor, except the fifth
			// argument, which is set to 1; columns 3 and 5 are read as int and long. The list is
			// reloaded afterwards.
			case 2:
			{
				for(int i=0;i<listItemAdapter.getCount();i++)
		    	{
					@SuppressWarnings("unchecked")
			    	Map<String, Object> itemMap=(Map<String,Object>)listItemAdapter.getItem(i);
					boolean checked=(Boolean)itemMap.get("ItemCheckBox");
					if(checked)
					{

	    				String myKey=(String)itemMap.get("ItemKey");
	    				Cursor myBackupCursor=resultBackupCheck.getAppInfo(myKey);
	    				if(myBackupCursor.moveToFirst())
	    				{
	    					resultBackupCheck.update(myBackupCursor.getString(0), myBackupCursor.getString(1), myBackupCursor.getString(2), myBackupCursor.getInt(3), 1, myBackupCursor.getLong(5), myBackupCursor.getBlob(6), myBackupCursor.getString(7), myBackupCursor.getString(8));
	    				}
	    				myBackupCursor.close();
					}
		    	}
				showAll();
				
			}break;
		}
		// Both helpers are closed after any menu item, including ids the switch ignores.
		resultAppInfo.close();
		resultBackupCheck.close();
		return super.onOptionsItemSelected(item);
	}
	
	public void showAll()
	{
		getSharedPreferences("Preference", MODE_PRIVATE);	
		listItem=new ArrayList<HashMap<String, Object>>();
		BackupAppDB backupApp=new BackupAppDB(this);
		AppInfoDB appInfoDB=new AppInfoDB(this);
		// Each selectApp row is checked in turn. A row whose APK path in column 7 no longer exists
		// is deleted from BackupAppDB, and a row whose key appInfoDB.isExist finds is left out of
		// the list.
		Cursor myCursor=backupApp.selectApp();
		for(int i=0;i<myCursor.getCount();i++)
		{
			myCursor.moveToPosition(i);
			File file=new File(myCursor.getString(7));
			if(!file.exists())
			{
				backupApp.delete(myCursor.getString(0));
			}
			else if(!appInfoDB.isExist(myCursor.getString(0)))
			{
				HashMap<String, Object> map=new HashMap<String, Object>();
    			
    			byte[]icon=myCursor.getBlob(6);
    			Drawable iconD=Drawable.createFromStream(new ByteArrayInputStream(icon), "");
    					
				map.put("ItemImage", iconD);
				map.put("ItemTitle", myCursor.getString(1)); 
				map.put("ItemText", myCursor.getString(2));
				// Every rebuilt row starts unchecked, so earlier selections are cleared on each
				// showAll.
				map.put("ItemCheckBox", false);
				map.put("ItemKey", myCursor.getString(0));
				map.put("ItemSize", myCursor.getString(8));
	
				listItem.add(map);
			}
		}
		myCursor.close();
    	listItemAdapter=new MySimpleAdapter(this,listItem,R.layout.list_items,
				new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
				new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemKey});
    	// This runs on the calling thread, so the database reads and icon decoding block the UI
    	// until they finish.
    	myListView.setAdapter(listItemAdapter);
		backupApp.close();
		appInfoDB.close();
	}
	
    public String getSizeName(Long size)
    {
    	String sizeName;
    	// Converts to whole KB, then to MB with two decimals once the value is above 1024 KB.
    	// Example: 5,242,880 bytes gives s=5120, shown as 5.00MB; 512,000 bytes gives s=500, shown
    	// as 500KB.
    	int s=(int)(size/1024);
    	if(s>1024)
    	{
    		double ss=(double)s/1024;
    		DecimalFormat df=new DecimalFormat("0.00");
    		sizeName=String.valueOf(df.format(ss))+"MB";
    	}
    	else
    	{
    		sizeName=String.valueOf(s)+"KB";
    	}
    	return sizeName;
    }
    
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == INSTALL_RESULT_CODE)  
		{
			SharedPreferences settings=this.getSharedPreferences("Preference", MODE_PRIVATE);
			// Milliseconds of the last scan. The default of 0 means the first scan covers every
			// non-system package.
			Long updateTime=settings.getLong("updateTime",0);
	    	AppInfoDB appInfoDB=new AppInfoDB(this);

	        final List<PackageInfo> packs=this.getPackageManager().getInstalledPackages(0);
	        for(int i=0;i<packs.size();i++)
	        {
	            @SuppressWarnings("static-access")
				PackageInfo p=packs.get(i);
	            // Only packages without the FLAG_SYSTEM bit are recorded.
	            if((p.applicationInfo.flags&p.applicationInfo.FLAG_SYSTEM)!=p.applicationInfo.FLAG_SYSTEM)
	            {	
	            	File file=new File(p.applicationInfo.sourceDir);
	            	Date fileLastModified=new Date(file.lastModified());
		    		// APKs not modified since the last scan are skipped, so only new or updated
		    		// installs are written.
		    		if(fileLastModified.getTime()<updateTime)
		    			continue;
		    		ByteArrayOutputStream icon=new ByteArrayOutputStream();
		    		Drawable d=p.applicationInfo.loadIcon(this.getPackageManager());
		    		Bitmap bitmap=AppBackupReinstall.toBitmap(d);
		    		bitmap.compress(Bitmap.CompressFormat.PNG, 20, icon);
		    		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd"); 
		    		String lastModDate=sdf.format(new Date(file.lastModified()));
		    		// Updates the row for this package name when it exists, otherwise inserts it.
		    		// Both calls pass 0 as the fifth argument.
		    		if(appInfoDB.isExist(p.packageName))
		    		{	    		        
		    			appInfoDB.update(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate,p.versionCode, 0,file.length(), icon.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
		    		}
		    		else
		    		{
			    		appInfoDB.insert(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate,p.versionCode, 0,file.length(), icon.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
		    		}	
	            }
	        }
	        appInfoDB.close();
	        // Saves the scan time after the loop, then showAll rebuilds the list, which hides
	        // backups of packages now present in AppInfoDB.
	        settings.edit().putLong("updateTime", new Date().getTime()).commit();
	        showAll();
		}
	}
}
