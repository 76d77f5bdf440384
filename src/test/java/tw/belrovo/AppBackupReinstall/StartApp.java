/*
 * Prints a text view of the main screen after launch: its title, any alert dialogs shown, the list
 * button's text, each list row's title, text, size and status, and the titles in the options menu.
 * Progress dialogs are skipped.
 */
package tw.belrovo.AppBackupReinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: Robolectric, its host here, creates the launcher activity from the manifest,
 * and this prints the main screen it shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = TestHost.launch().get();
		System.out.println("== " + main.getTitle() + " ==");
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (!(dialog instanceof ProgressDialog)) {
				ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
				System.out.println("[dialog] " + shown.getTitle() + ": " + shown.getMessage());
			}
		System.out.println("[search box] [" + ((Button) main.findViewById(R.id.blButn)).getText() + "]");
		ListView list = main.findViewById(R.id.myListView);
		// Rows are rendered through the adapter as the list would draw them. The status column
		// gets no space after its bar because the status text starts with its own spaces.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.ItemTitle) + " | " + text(row, R.id.ItemText) + " | "
					+ text(row, R.id.ItemSize) + " |" + text(row, R.id.ItemStatus));
		}
		// The menu is built on a fresh RoboMenu, as the options menu would be, so its item titles
		// can be printed.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder("[menu]");
		for (int i = 0; i < menu.size(); i++)
			items.append(" ").append(menu.getItem(i).getTitle()).append(" |");
		System.out.println(items);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
