/*
 * Keeps AppInfoDB in step with package install and removal broadcasts. For an added package not
 * yet stored, it records the name, label, modification date, version, APK size, PNG icon bytes,
 * source path and version name. For a removed package it deletes the record by package name.
 * Exceptions thrown inside the try block are caught and discarded.
 */
package tw.belrovo.AppBackupReinstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PkgRecv extends BroadcastReceiver {
  private Context myContext = null;
  @Override
  public void onReceive(Context context, Intent intent) {
    myContext = context;
      String action = intent.getAction();
      Uri data = intent.getData();
      // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
      // part is the package name.
      String packageName = data.getSchemeSpecificPart();
      try{
        // added package, we should add to appinfo db.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
          AppInfoDB myappdb = new AppInfoDB(context);
          PackageInfo p = context.getPackageManager().getPackageInfo(packageName, 0);
          // A package that already has a record is left as it is, and the database is closed
          // before returning.
          if(myappdb.isExist(p.packageName) == true)
            {
              myappdb.close();
              return;
            }
          ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          Drawable d = applicationInfo.loadIcon(context.getPackageManager());
          Bitmap bitmap = AppBackupReinstall.toBitmap(d);
          bitmap.compress(Bitmap.CompressFormat.PNG, 20, stream);
          SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd"); 
          
          File myfile = new File(applicationInfo.sourceDir);
          String lastModDate = sdf.format(new Date(myfile.lastModified()));
          myappdb.insert(p.packageName, p.applicationInfo.loadLabel(context.getPackageManager()).toString(), lastModDate, p.versionCode, 0, myfile.length(), stream.toByteArray(),p.applicationInfo.sourceDir,p.versionName);
          myappdb.close();
        }
        // removed package, we should remove it from appinfo db.
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
          AppInfoDB myappdb = new AppInfoDB(context);
          // The package name taken from the URI is the key here; no PackageManager lookup is made
          // for a removed package.
          myappdb.delete(packageName);
          myappdb.close();
        }

      } catch (Exception e) {
        
      }
  }

}
