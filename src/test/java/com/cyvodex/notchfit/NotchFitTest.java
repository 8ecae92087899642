/*
 * Robolectric tests for NotchFit and BTDisplayCutout on an emulated 1080x2340 phone. setUp points
 * UnityPlayer.currentActivity at a fresh activity and clears NotchFit's cached deviceInfo.
 * tearDown restores SDK_INT, because belowAndroid9 lowers it for the rest of a test. putNotch
 * installs the same cutout on the display and in the window's insets, so both the maker-class path
 * and the window path can see it. The tests cover maker-class selection and caching, notch size
 * below and from Android 9, the window's cutout mode, screen size and density, and the safe insets
 * BTDisplayCutout reads.
 */
package com.cyvodex.notchfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** A 1080x2340 px, 480 dpi phone; its notch, when there is one, is 324x80 px at the top. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class NotchFitTest {
    /**
     * The SDK level is captured when JUnit creates the instance for each test, which is before any
     * test lowers it, so tearDown can put the real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // deviceInfo is cached across calls, so it is reset to make each test choose a maker class
        // afresh.
        ReflectionHelpers.setStaticField(NotchFit.class, "deviceInfo", null);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void belowAndroid9() {
        // O_MR1 is API 27, the last level before Android 9 (API 28).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
    }

    // The panel gets the notch, and the window manager hands it to the window's insets.
    private void putNotch(Insets safeInsets) {
        // The bounding rect runs from 378 to 702 horizontally (324 px wide, centred since (1080 -
        // 324) / 2 = 378) and from 0 to 80 vertically.
        DisplayCutout cutout = new DisplayCutout(safeInsets, null, new Rect(378, 0, 702, 80), null, null);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(cutout);
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // The controller's current state is copied with the cutout added and fed back, so the
        // decor view's insets report the notch as a window would receive it.
        InsetsState state = new InsetsState(controller.getState(), true);
        state.setDisplayCutout(cutout);
        controller.onStateChanged(state);
        // Draining the main looper runs the inset dispatch that onStateChanged posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getDeviceInfoPicksMakerClassAndCachesIt() {
        // Each row pairs a manufacturer string with the simple name of the class expected for it;
        // lenovo and motorola share one class.
        String[][] makers = {{"HUAWEI", "HuaWeiNotch"}, {"lenovo", "LenoveNotch"}, {"motorola", "LenoveNotch"},
                {"Meizu", "MeizuNotch"}, {"nubia", "NubiaNotch"}, {"OnePlus", "OnePlusNotch"}, {"OPPO", "OPPONotch"},
                {"samsung", "SamsungNotch"}, {"vivo", "VIVONotch"}, {"Xiaomi", "XiaoMiNotch"},
                {"smartisan", "SmartisanNotich"}, {"ZTE", "ZTENotch"}};
        for (String[] maker : makers) {
            // Without this reset the first maker's instance would stay cached and every later row
            // would fail.
            ReflectionHelpers.setStaticField(NotchFit.class, "deviceInfo", null);
            ShadowBuild.setManufacturer(maker[0]);
            assertEquals(maker[0], maker[1], NotchFit.getDeviceInfo().getClass().getSimpleName());
        }
        DeviceInfo cached = NotchFit.getDeviceInfo();
        ShadowBuild.setManufacturer("Google");
        // The cache now holds ZTE's instance, and a new manufacturer does not replace it.
        assertSame(cached, NotchFit.getDeviceInfo());
        ReflectionHelpers.setStaticField(NotchFit.class, "deviceInfo", null);
        // Cleared while the manufacturer is Google, the lookup finds no maker class and returns
        // null.
        assertNull(NotchFit.getDeviceInfo());
    }

    @Test
    public void notchSizeBelowAndroid9ComesFromMakerClass() {
        putNotch(Insets.of(0, 80, 0, 0));
        belowAndroid9();
        ShadowBuild.setManufacturer("HUAWEI");
        // 324080 is 324 * 1000 + 80, which matches the notch's width and height.
        assertEquals(324080, NotchFit.getNotchSize());
        // The ratio is the notch height over the screen height: 80 / 2340 ≈ 0.0342.
        assertEquals(80f / 2340, NotchFit.getNotchSizeRatio(), 1e-6f);
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        // With the Huawei setting display_notch_status at 1, the size reads as 0.
        assertEquals(0, NotchFit.getNotchSize());

        // OPPO: fixed size while the app's display and its window are the same height.
        ReflectionHelpers.setStaticField(NotchFit.class, "deviceInfo", null);
        ShadowBuild.setManufacturer("OPPO");
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // The OPPO path needs the heteromorphism system feature, and then it reports the same
        // 324080.
        assertEquals(324080, NotchFit.getNotchSize());
    }

    @Test
    public void notchSizeFromAndroid9ComesFromWindowCutout() {
        ShadowBuild.setManufacturer("HUAWEI");
        // No cutout is installed yet, so even a Huawei device reports 0 on the Android 9+ path.
        assertEquals(0, NotchFit.getNotchSize());
        putNotch(Insets.of(0, 80, 0, 0));
        assertEquals(324080, NotchFit.getNotchSize());
        assertEquals(80f / 2340, NotchFit.getNotchSizeRatio(), 1e-6f);
    }

    @Test
    public void applyNotchSetsWindowCutoutMode() {
        NotchFit notchFit = new NotchFit();
        notchFit.applyNotch(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        notchFit.disApplyNotch(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        belowAndroid9();
        notchFit.applyNotch(activity);
        // disApplyNotch already set NEVER, and applyNotch below Android 9 leaves it that way, so
        // the attribute is untouched on that path.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void screenSizeInInchesAndDensity() {
        // The diagonal is hypot(1080, 2340) ≈ 2577.3 px, which over 480 dpi is about 5.37 inches.
        assertEquals(Math.hypot(1080, 2340) / 480, NotchFit.GetScreenSize(), 1e-4);
        assertEquals(480, NotchFit.DPI());
        assertEquals(480, NotchFit.PPI());
    }

    @Test
    public void btDisplayCutoutReadsSafeInsetsOfInitView() {
        // Distinct values on all four sides make each getter traceable to its own edge.
        putNotch(Insets.of(10, 80, 20, 30));
        // Before init has a view to read from, the insets are 0.
        assertEquals(0, BTDisplayCutout.getSafeInsetTop());
        BTDisplayCutout.init(activity.getWindow().getDecorView());
        assertEquals(80, BTDisplayCutout.getSafeInsetTop());
        assertEquals(30, BTDisplayCutout.getSafeInsetBottom());
        assertEquals(10, BTDisplayCutout.getSafeInsetLeft());
        assertEquals(20, BTDisplayCutout.getSafeInsetRight());
    }
}
