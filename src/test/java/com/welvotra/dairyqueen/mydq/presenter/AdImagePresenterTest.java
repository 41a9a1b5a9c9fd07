package com.welvotra.dairyqueen.mydq.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The monitors read the device's clock, which the test moves past the ad monitor's five minutes between polls.
@Config(instrumentedPackages = "com.welvotra.dairyqueen.mydq.monitor")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdImagePresenterTest {

	private final Device device = new Device();

	/** The ad server's buckets when the app starts: two home images (320x120 and 200x200), none for the login page. */
	@BeforeClass
	public static void adBuckets() {
		new Device();
		Device.admin("adBucket", "imageType", "HOME", "images", "ad-home.png,coupon.png");
		Device.admin("adBucket", "imageType", "LOGIN");
	}

	@Test
	public void theHomeBannerPagesThroughTheBucketsImagesAndTheLoginOneFallsBackAndAReusedImageShows() {
		device.launch(LoginActivity.class);
		device.waitFor("the home bucket downloaded", () -> AppSettings.getAdBucketId("HOME") != null);
		assertEquals("640x240", size(0)); // img_banner_main
		device.pressBack();

		device.signIn("ads@mail.example");
		LinearLayout dots = device.view("lytPageIndicator");
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(2, dots.getChildCount());
		assertEquals("320x120 200x200", size(0) + " " + size(1));
		device.advance(10000);
		assertEquals(1, ((ViewPager) device.view("viewPager")).getCurrentItem());
		assertEquals(R.drawable.ic_indicator_dot_on, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// The back office sets the bucket to an image that the app has downloaded before.
		Long shown = AppSettings.getAdBucketId("HOME");
		Device.admin("adBucket", "imageType", "HOME", "images", "coupon.png");
		device.pressBack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		device.launch(LoginActivity.class);
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnSignIn");
		device.waitFor(DashboardActivity.class);
		device.waitFor("the changed home bucket", () -> !shown.equals(AppSettings.getAdBucketId("HOME")));
		assertEquals("200x200", size(0));
	}

	/** The intrinsic size of the banner's page at this index. */
	private String size(int index) {
		ImageView page = (ImageView) ((ViewPager) device.view("viewPager")).getChildAt(index);
		return page.getDrawable().getIntrinsicWidth() + "x" + page.getDrawable().getIntrinsicHeight();
	}
}
