/*
 * Builds the backup screen as four tabs (all, app, game and installed), each hosting its own list
 * activity under the same tab icon, and opens on the first. On the first visit only, it shows an
 * informational dialog. It then stores a flag in the "Preference" file so the dialog is not shown
 * again.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

public class BackupListTab extends TabActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, because a window feature cannot be requested once
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.backup_list_tab);
	    
	    Resources res = getResources();
	  	final TabHost tabHost = getTabHost(); 
	  	
	  	Intent intent;
		TabHost.TabSpec spec;
		intent = new Intent().setClass(this, AllBackupList.class);
		spec = tabHost.newTabSpec("all").setIndicator(getString(R.string.all), res.getDrawable(R.drawable.ic_tab_app))
		.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, AppBackupList.class);
		spec = tabHost.newTabSpec("app").setIndicator(getString(R.string.app), res.getDrawable(R.drawable.ic_tab_app))
		.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, GameBackupList.class);
		spec = tabHost.newTabSpec("game").setIndicator(getString(R.string.game), res.getDrawable(R.drawable.ic_tab_app))
		.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, InstalledBackupList.class);
		spec = tabHost.newTabSpec("installed").setIndicator(getString(R.string.installed), res.getDrawable(R.drawable.ic_tab_app))
		.setContent(intent);
		tabHost.addTab(spec);
		
		tabHost.setCurrentTab(0);	

		SharedPreferences settings = getSharedPreferences("Preference",
				MODE_PRIVATE);
		// Defaults to true, so a fresh install sees the dialog once. The flag is written as false
		// right after show(), without waiting for OK.
		boolean firstBackupListTab = settings.getBoolean("firstBackupListTab",
				true);
		if (firstBackupListTab) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.back_list_tab_msg));
			// The OK listener does nothing beyond letting the dialog dismiss itself.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();

			settings.edit().putBoolean("firstBackupListTab", false).commit();
		}
		
	}
	
}
