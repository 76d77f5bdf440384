/*
 * Lists backed-up APKs recorded in BackupAppDB and lets the user tick rows, filter them by title,
 * and install or delete the ticked backups. Each row is a HashMap keyed by ItemImage, ItemTitle,
 * ItemText, ItemCheckBox, ItemKey and ItemSize. showAll builds these maps from a BackupAppDB
 * cursor and shows them through MySimpleAdapter. Tapping a row flips ItemCheckBox in its map, and
 * the menu actions read the flags back through the current adapter, so they act on the rows shown
 * under the active filter. When an install returns, installed non-system packages changed since
 * the stored updateTime are written into AppInfoDB and the list is rebuilt.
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

public class InstalledBackupList extends Activity {
    /**
     * Full row list rebuilt by showAll; the search filter reads it but never changes it.
     */
    private ArrayList<HashMap<String, Object>> listItem;
    /**
     * Adapter attached to myListView. Both showAll and every filter change replace it, so the
     * click and menu handlers read rows through it and not through listItem.
     */
    private MySimpleAdapter listItemAdapter;
    private File myDataPath;
    private EditText searchEdit;
    private ListView myListView;
    /**
     * Request code sent with the install intent; onActivityResult matches it as case 0.
     */
    private static int INSTALL_RESULT_CODE = 0;
    /**
     * Filtered subset of listItem that holds the same map objects, so ticking a row here also
     * ticks it in listItem.
     */
    private ArrayList<HashMap<String, Object>> queryItem;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_list);
        myListView = (ListView) findViewById(R.id.myBackupList);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        // Create the adView
     // 產生廣告檢視區, Admob 提供的廣告顯示元件
            AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
     
            // 取得佈景中設定給廣告顯示的 layout
            LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
            // 將廣告顯示的元件重新加到 layout 上
            layout.addView(adView);
     
            // 啟始查詢廣告的動作
            adView.loadAd(new AdRequest());
     // Make sure the AppBackup folder exists; mkdirs also creates any missing parent directories.
     File SDCardpath = Environment.getExternalStorageDirectory();
     myDataPath = new File(SDCardpath.getAbsolutePath() +"/AppBackup");
     if(myDataPath.exists() != true)
     {
         myDataPath.mkdirs();
     }
    
    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> arg0, View arg1,
          int position, long id) {
        // position indexes the adapter's current data, which may be the filtered queryItem, so the
        // map is fetched from the adapter and not from listItem.
        Map<String, Object> item = (Map<String, Object>)listItemAdapter.getItem(position);
        boolean checked = (Boolean)item.get("ItemCheckBox");
        
        if(checked == true)
          item.put("ItemCheckBox",false);
        else
          item.put("ItemCheckBox",true);
        
        // The row's CheckBox is not clickable (see MySimpleAdapter), so this redraw is what shows
        // the new tick.
        listItemAdapter.notifyDataSetChanged();
      }
    });
    searchEdit.addTextChangedListener(new TextWatcher(){
      @Override
      public void afterTextChanged(Editable arg0) {
      }
      
      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
          int arg3) {
      }
      
      @Override
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        int textlength = searchEdit.getText().length();
        queryItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < listItem.size(); i++)
        {
          String itemTitle = (String)listItem.get(i).get("ItemTitle");
          HashMap<String, Object> map = listItem.get(i);
          // A title shorter than the query cannot contain it, so it is skipped before the
          // substring test. An empty query has length 0, so every row is kept.
          if (textlength <= itemTitle.length())
          {
            // Case-insensitive substring match: for query "CAM" and title "My Camera", both are
            // lowercased, indexOf returns 3, and the row is kept.
            if (itemTitle.toLowerCase().indexOf(searchEdit.getText().toString().toLowerCase()) != -1)
              queryItem.add(map);
          }
        }
        // A new adapter over queryItem replaces the old one. Ticks survive because the maps are
        // shared with listItem.
        listItemAdapter = new MySimpleAdapter(InstalledBackupList.this, queryItem,
            R.layout.list_items,
            new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
            new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemText,R.id.ItemKey}
        );
        
        myListView.setAdapter(listItemAdapter);
      }});
    showAll();
    
  }
  @Override
  protected void onResume()
  {
    super.onResume();
    // Rebuild whenever the activity comes back to the front. showAll makes fresh maps with
    // ItemCheckBox false, so all ticks are cleared and every row is shown.
    showAll();
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
    menu.add(0, 0, 0,getString(R.string.install)).setIcon(R.drawable.ic_menu_rotate);
      menu.add(0, 1, 1,getString(R.string.delete)).setIcon(R.drawable.ic_menu_delete);
      return super.onCreateOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppInfoDB to_appinfo = new AppInfoDB(InstalledBackupList.this);
    BackupAppDB backup = new BackupAppDB(InstalledBackupList.this);
    switch(item.getItemId()) {
        case 0:
        {
          // Each ticked row is looked up by its ItemKey in BackupAppDB, and column 7 of the result
          // is the APK path handed to the package installer.
          for(int i=0;i<listItemAdapter.getCount();i++)
          {
            Map<String, Object> itemMap = (Map<String, Object>)listItemAdapter.getItem(i);
            boolean checked = (Boolean)itemMap.get("ItemCheckBox");
            if(checked == true)
            {
              String mykey =(String) itemMap.get("ItemKey");
              Cursor c = backup.getAppInfo(mykey);
              if(c.moveToFirst())
              {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_VIEW);
                sendIntent.setDataAndType(Uri.fromFile(new File(c.getString(7))), "application/vnd.android.package-archive");
                // One installer activity is started for each ticked row, all with the same request
                // code.
                startActivityForResult(sendIntent, INSTALL_RESULT_CODE);
              }
              c.close();
            }
          }
          break;
        }
        case 1:
        {
          for(int i=0;i<listItemAdapter.getCount();i++)
          {
            Map<String, Object> itemMap = (Map<String, Object>)listItemAdapter.getItem(i);
            boolean checked = (Boolean)itemMap.get("ItemCheckBox");
            if(checked == true)
            {
              String mykey =(String) itemMap.get("ItemKey");
              Cursor c = backup.getAppInfo(mykey);
              if(c.moveToFirst())
              {
                // The File is built from this cursor row before the record is deleted. The
                // BackupAppDB record is removed first, then the APK file.
                File myfile = new File(c.getString(7));
                backup.delete(mykey);
                myfile.delete();
              }
              c.close();
            }
          }
          // Rebuild so that deleted rows disappear; ticks on the remaining rows are reset.
          showAll();
          break;
        }
        
        
    }
    to_appinfo.close();
    backup.close();
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Rebuilds listItem from the BackupAppDB records and attaches a fresh adapter. A record whose
   * APK file (column 7) no longer exists is deleted from the database and skipped. Column 0 gives
   * the key, 1 the title, 2 the text, 6 icon bytes decoded into a Drawable, and 8 the size text.
   * Every row starts unticked.
   */
  public void showAll()
  {
    getSharedPreferences("Preference", MODE_PRIVATE);
    listItem = new ArrayList<HashMap<String, Object>>();
    BackupAppDB mydb = new BackupAppDB(this);
    AppInfoDB to_appinfo = new AppInfoDB(this);
    Cursor c = mydb.select();
    for (int i = 0; i < c.getCount(); i++) {
      c.moveToPosition(i);
      File myfile = new File(c.getString(7));
      if(myfile.exists() == false)
      {
        mydb.delete(c.getString(0));
        continue;
      }
      // Only backups whose key is present in AppInfoDB are listed; the record itself stays in
      // BackupAppDB.
      if(to_appinfo.isExist(c.getString(0)) == false)
        {
        continue;
        }
      HashMap<String, Object> map = new HashMap<String, Object>();
      byte[] a = c.getBlob(6);
      ByteArrayInputStream input = new ByteArrayInputStream(a);
      Drawable d = Drawable.createFromStream(input, "");
      map.put("ItemImage", d);
      map.put("ItemTitle",c.getString(1));
      map.put("ItemText", c.getString(2));
      map.put("ItemCheckBox", false);
      map.put("ItemKey", c.getString(0));
      map.put("ItemSize",c.getString(8));
      listItem.add(map);
    }
    c.close();
    listItemAdapter = new MySimpleAdapter(InstalledBackupList.this, listItem,
        R.layout.list_items,
        new String[] {"ItemImage", "ItemTitle", "ItemText","ItemKey"},
        new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemText,R.id.ItemKey}
    );
    
    myListView.setAdapter(listItemAdapter);
    mydb.close();
    to_appinfo.close();
  }
  
  /**
   * Turns a byte count into text: whole kilobytes by integer division, or megabytes with two
   * decimals once the kilobyte count exceeds 1024. For 3,500,000 bytes, size is 3417, and
   * 3417/1024 gives "3.34MB". For 1,048,576 bytes, size is exactly 1024, so the result is
   * "1024KB".
   */
  public String getSizeName(Long len)
  {
    String sizestr = "";
    int size = (int) (len / 1024);
    // file size > 1MB.
    if(size>1024)
    {
      DecimalFormat df = new DecimalFormat("0.00");
      double dz = size / (double)1024;
      sizestr = String.valueOf(df.format(dz)) + "MB";
    }
    // file size <1MB
    else
    {
      sizestr = String.valueOf(size) + "KB";
    }
    return sizestr;
  }
  
  /**
   * Request code 0 is the install request. Installed packages are rescanned, and AppInfoDB is
   * updated for each non-system app whose APK was modified at or after the stored updateTime. On
   * first run updateTime defaults to 0, so all non-system apps are written.
   */
  public void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
    switch(reqCode)
    {
      case 0:
      {
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        Long updateTime = settings.getLong("updateTime", 0L);
        AppInfoDB myappdb = new AppInfoDB(this);
        List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
              continue;
            File myfile = new File(p.applicationInfo.sourceDir);
            // skip apps not modified since the last update.
            if(new Date(myfile.lastModified()).getTime() < updateTime)
              continue;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Drawable d = p.applicationInfo.loadIcon(this.getPackageManager());
            Bitmap bitmap = AppBackupReinstall.toBitmap(d);
            // The icon is stored as PNG bytes. PNG is lossless, so the quality value 20 does not
            // change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 20, stream);
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd"); 
            String lastModDate = sdf.format(new Date(myfile.lastModified()));
            // Upsert by package name: update if a record exists, otherwise insert, with the same
            // fields in both calls.
            if(myappdb.isExist(p.packageName) == true)
              myappdb.update(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate, p.versionCode, 0, myfile.length(), stream.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
            else
              myappdb.insert(p.packageName, p.applicationInfo.loadLabel(this.getPackageManager()).toString(), lastModDate, p.versionCode, 0, myfile.length(), stream.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
          }
        myappdb.close();
        //update timestamp
        settings.edit().putLong("updateTime", new Date().getTime()).commit();
        // showAll lists only backups whose key is in AppInfoDB, so the records just written let
        // the backups of installed apps appear.
        showAll();
      }
    }
  }
}
