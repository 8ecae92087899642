/*
 * A single Robolectric test drives VibrationHelper through the shadow vibrator of an activity set
 * as UnityPlayer.currentActivity. It checks that a vibrator is present, that a 300 ms one-shot
 * starts, that cancel stops it, and that presence is reported false once the shadow says there is
 * no vibrator.
 */
package com.cyvodex.vibrationhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrationHelperTest {

    @Test
    public void vibratesOnceThenCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        VibrationHelper helper = new VibrationHelper();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        assertTrue(helper.hasVibrator());
        helper.VibrateOneShot(300, 128);
        assertTrue(vibrator.isVibrating());
        // Only the duration is checked; the amplitude of 128 is not observable through these
        // assertions.
        assertEquals(300, vibrator.getMilliseconds());
        helper.cancle();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());

        vibrator.setHasVibrator(false);
        // The answer follows the shadow's change, so hasVibrator asks again on every call instead
        // of remembering the first answer.
        assertFalse(helper.hasVibrator());
    }
}
