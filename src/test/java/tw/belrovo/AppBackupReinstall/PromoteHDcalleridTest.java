/*
 * Tests when the main screen opens the promotion screen and what that screen's buttons do. Launch
 * counting is checked by running full launch-and-close cycles and reading which activity, if any,
 * each launch started.
 */
package tw.belrovo.AppBackupReinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.belrovo.AppBackupReinstall.TestHost.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoteHDcalleridTest {

	/**
	 * Returns the one activity this launch started, or null, and clears the queue so the next call
	 * sees only its own launch.
	 */
	private static Intent launchAndClose() throws Exception {
		launch().pause().stop().destroy();
		Intent started = shadowOf(app()).getNextStartedActivity();
		shadowOf(app()).clearNextStartedActivities();
		return started;
	}

	@Test
	public void fifthLaunchOpensPromotionOnce() throws Exception {
		// The first four launches start nothing, the fifth starts the promotion and the sixth
		// starts nothing again.
		for (int i = 0; i < 4; i++)
			assertNull(launchAndClose());
		assertEquals(new ComponentName(app(), PromoteHDcallerid.class), launchAndClose().getComponent());
		assertNull(launchAndClose());
	}

	@Test
	public void noPromotionWhenHDCallerIDIsInstalled() throws Exception {
		// With the promoted package installed, none of five launches shows the promotion.
		install("cam", "tw.belrovo.HDCallerID", "HD Caller ID", 1);
		for (int i = 0; i < 5; i++)
			assertNull(launchAndClose());
	}

	@Test
	public void yesOpensMarketPageAndNoCloses() throws Exception {
		Intent promote = new Intent(app(), PromoteHDcallerid.class);
		Activity screen = start(promote).get();
		screen.findViewById(R.id.yes).performClick();
		Intent market = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=tw.belrovo.HDCallerID"), market.getData());
		assertTrue(screen.isFinishing());

		screen = start(promote).get();
		screen.findViewById(R.id.no).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
