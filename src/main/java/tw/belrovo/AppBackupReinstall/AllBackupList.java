/*
 * Lists every backup row from BackupAppDB with a checkbox per row, lets the user filter the rows
 * by title, and acts on the checked rows from the options menu. Install opens the package
 * installer on each backup's APK path, and delete removes the database row and its file. showAll
 * loads the rows on a worker thread into listItem and listItemAdapter, then posts message 1 to
 * handler, which attaches the adapter on the UI thread and clears the search box. When an install
 * activity returns, onActivityResult refreshes AppInfoDB from the installed non-system packages
 * changed since the saved updateTime, then reloads the list.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import java.util.Random;

public class AllBackupList extends Activity {
	/**
	 * Never assigned, so it holds 0; the install loop passes it as the request code and
	 * onActivityResult matches on it.
	 */
	private static int INSTALL_RESULT_CODE;
	private ListView myListView;
    private EditText searchEdit;
    private File myDataPath;  
    private MySimpleAdapter listItemAdapter;
	/**
	 * Full list built by showAll; each entry is a map keyed by ItemImage, ItemTitle, ItemText,
	 * ItemCheckBox, ItemKey and ItemSize.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Filtered subset holding the same map objects as listItem, so a checkbox toggled while
	 * filtering stays set in the full list.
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
		// Random 0 or 1: on 0 the banner is appended after the existing children, on 1 it is
		// inserted at index 0, above them.
		if(random.nextInt(2)==0)
			mLayout.addView(mAdView);
		else
			mLayout.addView(mAdView,0);
		AdRequest mRequest = new AdRequest();
		mAdView.loadAd(mRequest);
		
		File SDCardpath=Environment.getExternalStorageDirectory();
		myDataPath=new File(SDCardpath.getAbsolutePath()+"/AppBackup");
		// Creates the AppBackup folder under external storage, with any missing parents, if it
		// does not exist yet.
		if(!myDataPath.exists())
		{
			myDataPath.mkdirs();
		}
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Log.i("position", "Alex "+position);
				@SuppressWarnings("unchecked")
		    	Map<String, Object> itemMap=(Map<String,Object>)AllBackupList.this.listItemAdapter.getItem(position);
				// Flips the row's ItemCheckBox flag in its map; the menu actions read this flag to
				// pick which rows to act on, and notifyDataSetChanged redraws the row.
				boolean checked=(Boolean)itemMap.get("ItemCheckBox");
				if(checked)
				{
					itemMap.put("ItemCheckBox", false);
				}
				else
				{
					itemMap.put("ItemCheckBox", true);
				}
				AllBackupList.this.listItemAdapter.notifyDataSetChanged();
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
				// listItem stays null until showAll's worker thread assigns it; without this check
				// an early keystroke would throw.
				if(AllBackupList.this.listItem!=null&&AllBackupList.this.myListView!=null)
				{
					// Start Query
					int textlength=AllBackupList.this.searchEdit.getText().length();
					queryItem=new ArrayList<HashMap<String, Object>>();
					for(int i=0;i<listItem.size();i++)
					{
						String item=(String)listItem.get(i).get("ItemTitle");
						// Case-insensitive substring match on the title, with titles shorter than
						// the query skipped first. Example: query "cam" keeps "Camera" and drops
						// "Go". An empty query matches every title, since indexOf of an empty
						// string returns 0.
						if(textlength<=item.length())
						{
							if(item.toLowerCase().indexOf(searchEdit.getText().toString().toLowerCase())!=-1)
							{
								queryItem.add(listItem.get(i));
							}
						}
					}
					
					// Replaces the adapter, so both the list and the menu actions, which iterate
					// listItemAdapter, see only the filtered rows.
					listItemAdapter=new MySimpleAdapter(AllBackupList.this,queryItem,R.layout.list_items,
				    		new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
				    		new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemKey});
					myListView.setAdapter(listItemAdapter);
					// End Query
				}
			}
			
		});
		showAll();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE,0,0,getString(R.string.install))
		.setIcon(R.drawable.ic_menu_rotate);
		menu.add(Menu.NONE,1,1,getString(R.string.delete))
		.setIcon(R.drawable.ic_menu_delete);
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
			// Starts one installer activity per checked row, each with the same request code;
			// column 7 of the backup row is used as the APK file path. Checked keys with no
			// BackupAppDB row are skipped.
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
			// Delete removes the database row before the file on disk, then reloads the list so
			// the removed rows disappear.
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
		}
		// Both helpers are closed after every menu item, including ids the switch does not handle.
		resultAppInfo.close();
		resultBackupCheck.close();
		return super.onOptionsItemSelected(item);
	}
	
	public void showAll()
	{
		// Indeterminate dialog shown on the UI thread; the worker dismisses it in finally, so it
		// closes even if loading throws.
		ProgressDialog myDialog=ProgressDialog.show(this, null, "Loading",true);
    	new Thread()
    	{
    		@Override
    		public void run()
    		{
    			BackupAppDB backupApp=new BackupAppDB(AllBackupList.this);
    			AppInfoDB appInfoDB=new AppInfoDB(AllBackupList.this);
    			try
    			{
    				AllBackupList.this.getSharedPreferences("Preference", MODE_PRIVATE);
    				
    				AllBackupList.this.listItem=new ArrayList<HashMap<String, Object>>();
	    			Cursor myCursor=backupApp.select();
	    			// Reads every row returned by select(). The icon blob in column 6 is decoded
	    			// into a Drawable, and columns 0, 1, 2 and 8 supply key, title, text and size.
	    			// Each row starts unchecked.
	    			for(int i=0;i<myCursor.getCount();i++)
	    			{
	    				
	    				myCursor.moveToPosition(i);
		    			HashMap<String, Object> map=new HashMap<String, Object>();
		    			
		    			byte[]icon=myCursor.getBlob(6);
    					Drawable iconD=Drawable.createFromStream(new ByteArrayInputStream(icon), "");
    					
						map.put("ItemImage", iconD);
						map.put("ItemTitle", myCursor.getString(1)); 
						map.put("ItemText", myCursor.getString(2));
						map.put("ItemCheckBox", false);
						map.put("ItemKey", myCursor.getString(0));
						map.put("ItemSize", myCursor.getString(8));
							

						AllBackupList.this.listItem.add(map);
	    			}
	    			myCursor.close();
	    			

	    			// Built on the worker thread but attached to the ListView only by handler,
	    			// because views must be touched on the UI thread.
	    			AllBackupList.this.listItemAdapter=new MySimpleAdapter(AllBackupList.this,AllBackupList.this.listItem,R.layout.list_items,
							new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
							new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemKey});
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    			finally
    			{

    				backupApp.close();
    				appInfoDB.close();
    				myDialog.dismiss();
    				// Sent from finally, so the UI refresh happens even after an exception; the
    				// handler then attaches whatever listItemAdapter currently holds.
    				handler.sendEmptyMessage(1);
    			}
    			
    		}
    		
    	}.start();  		
	}
	
    public String getSizeName(Long size)
    {
    	String sizeName;
    	// Converts to whole KB first, then shows MB with two decimals once the value is above 1024
    	// KB. Example: 3,145,728 bytes gives s=3072, shown as 3.00MB. Exactly 1,048,576 bytes
    	// gives s=1024, which is not above 1024, so it shows 1024KB.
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
    
    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * worker thread are handled there.
     */
    private Handler handler=new Handler()
    {
	 	public void handleMessage(Message myMsg)
	 	{
	     		 switch(myMsg.what)
	    		 {
	    		 case 1:
	    		 {
	    			if(AllBackupList.this.myListView!=null)
	    				AllBackupList.this.myListView.setAdapter(AllBackupList.this.listItemAdapter); 	 
	   			 	// Clearing the search text fires onTextChanged with an empty query, which
	   			 	// matches every title and rebuilds the adapter from the full listItem.
	   			 	if(AllBackupList.this.searchEdit!=null)
	    				AllBackupList.this.searchEdit.setText("");
	    		 
	    		 }break;
	    		 }
	    		 
	    	 }
    };  
    
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == INSTALL_RESULT_CODE)  
		{
			SharedPreferences settings=this.getSharedPreferences("Preference", MODE_PRIVATE);
			// Last scan time in milliseconds. It is 0 when never saved, so the first scan
			// processes every non-system package.
			Long updateTime=settings.getLong("updateTime",0);
	    	AppInfoDB appInfoDB=new AppInfoDB(this);
	    	        
	        final List<PackageInfo> packs=this.getPackageManager().getInstalledPackages(0);
	        for(int i=0;i<packs.size();i++)
	        {
	            @SuppressWarnings("static-access")
				PackageInfo p=packs.get(i);
	            // Keeps only packages whose flags do not have FLAG_SYSTEM set.
	            if((p.applicationInfo.flags&p.applicationInfo.FLAG_SYSTEM)!=p.applicationInfo.FLAG_SYSTEM)
	            {	
	            	File file=new File(p.applicationInfo.sourceDir);
	            	Date fileLastModified=new Date(file.lastModified());
		    		// Skips APKs last modified before the previous scan, so only new or updated
		    		// installs are written.
		    		if(fileLastModified.getTime()<updateTime)
		    			continue;
		    		ByteArrayOutputStream icon=new ByteArrayOutputStream();
		    		Drawable d=p.applicationInfo.loadIcon(this.getPackageManager());
		    		Bitmap bitmap=AppBackupReinstall.toBitmap(d);
		    		// The icon is stored as PNG bytes; PNG is lossless, so the quality argument 20
		    		// has no effect.
		    		bitmap.compress(Bitmap.CompressFormat.PNG, 20, icon);
		    		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd"); 
		    		String lastModDate=sdf.format(new Date(file.lastModified()));
		    		// Updates the existing row for this package name, otherwise inserts one. Both
		    		// calls pass 0 as the fifth argument, with the APK path and version name last.
		    		if(appInfoDB.isExist(p.packageName))
		    		{	    		        
		    			appInfoDB.update(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate,p.versionCode, 0,file.length(), icon.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
		    		}
		    		else
		    		{
			    		appInfoDB.insert(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate,p.versionCode, 0,file.length(), icon.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
		    		}	
		    		bitmap.recycle();
	            }
	            
	        }
	        appInfoDB.close();
	        // The scan time is saved only after the loop finishes; showAll then reloads the list
	        // on its worker thread.
	        settings.edit().putLong("updateTime", new Date().getTime()).commit();
	        showAll();
		}
	}
}
