/*
 * Shows a title-less two-button screen promoting another app. Yes sends a view intent for that
 * app's market details page and then closes; no only closes.
 */
package tw.belrovo.AppBackupReinstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Invites the user to get HD Caller ID: yes opens its market page, no closes the screen.
 */
public class PromoteHDcallerid extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.promote_hdcallerid);

		Button yes = (Button) findViewById(R.id.yes);
		Button no = (Button) findViewById(R.id.no);
		yes.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=tw.belrovo.HDCallerID");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				// Finishing right after starting the market page keeps this screen off the back
				// stack, so backing out of the market goes past it.
				finish();
			}
		});
		no.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
