/*
 * Covers three kinds of start. The first start shows the welcome tour, whose pages move by a tap
 * on either half of a page or by a swipe. A later start shows the splash with a running progress
 * animation for at least 2000 ms before login. A start closed during the splash never reaches
 * login. A new Device is created for each later start. assertPage checks the current item, the
 * scroll offset, the one lit indicator and the skip label; tapAndShow is also used by the help
 * test.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartShowsTheTourThenEveryStartTheSplashAndLogin() {
		Device device = new Device();
		device.launch();
		device.waitFor(WelcomeTourActivity.class);
		ViewPager pager = device.view("pager");
		ImageView image = pager.getChildAt(0).findViewWithTag("imgContent");
		assertEquals(pager.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // decoded to fit

		tapAndShow(device, pager, "viwRightPanel", 1);
		// A left drag of half the page width, followed by 300 ms for the settle animation, moves
		// from page 1 to page 2.
		swipe(pager, -pager.getWidth() / 2);
		device.advance(300);
		assertPage(device, pager, 2);
		// A tap on the left half goes back one page, from 2 to 1.
		tapAndShow(device, pager, "viwLeftPanel", 1);
		device.click("btnSkip");
		device.waitFor(LoginActivity.class);

		device = new Device(); // the next start
		long launched = SystemClock.uptimeMillis();
		device.launch();
		// The animation is checked right after launch, before any time is advanced.
		assertTrue(device.view("imgProgress").getAnimation().hasStarted());
		device.waitFor(LoginActivity.class);
		// At least 2000 ms of the clock must pass between launch and login.
		assertTrue(SystemClock.uptimeMillis() - launched >= 2000);

		device = new Device(); // a start closed during the splash
		device.launch();
		device.pressBack();
		// 3000 ms, more than the 2000 ms splash measured above, pass after back, and login must
		// not come up over the closed start.
		device.advance(3000);
		assertFalse(device.top() instanceof LoginActivity);
	}

	/** Taps a half of the current tour page, lets the pager settle and checks the page shown. */
	static void tapAndShow(Device device, ViewPager pager, String half, int index) {
		pager.getChildAt(pager.getCurrentItem()).findViewWithTag(half).performClick();
		// The 300 ms let the page scroll finish, because assertPage compares the exact scroll
		// offset.
		device.advance(300);
		assertPage(device, pager, index);
	}

	private static void assertPage(Device device, ViewPager pager, int index) {
		assertEquals(index, pager.getCurrentItem());
		// The offset is the page width times the index. For example, page 2 of a pager 1080 pixels
		// wide is at 2160, so a pager still mid-scroll fails.
		assertEquals(index * pager.getWidth(), pager.getScrollX());
		LinearLayout indicator = device.view("lytPageIndicator");
		for (int i = 0; i < indicator.getChildCount(); i++) {
			// getCreatedFromResId gives the resource the indicator's drawable was made from, which
			// is compared with the on and off icons.
			int icon = shadowOf(((ImageView) indicator.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == index ? R.drawable.ic_tour_on : R.drawable.ic_tour_off, icon);
		}
		// Index 5 is the last page, the only one expected to label the button Done.
		assertEquals(index == 5 ? "Done" : "Skip", ((Button) device.view("btnSkip")).getText().toString());
	}

	private static void swipe(ViewPager pager, int dx) {
		long now = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		float x = pager.getWidth() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The drag is four moves of a quarter dx each, 10 ms apart, then an up at 50 ms. With a dx
		// of -540 the moves reach x-135, x-270, x-405 and x-540.
		for (int step = 1; step <= 4; step++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
