package com.norravex.aotu;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): GameActivity launched on the Android host (Robolectric) with the local server replacement
 * up, storage permissions granted as a user grants them; the Unity stand-in prints every UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        GameActivity activity = TestSupport.launch();
        TestSupport.settle(500);
        System.out.println("getInitResult() = " + activity.getInitResult()
                + ", GetXGDeviceToken() = " + activity.GetXGDeviceToken()
                + ", GetSystemLanguage() = " + GameActivity.GetSystemLanguage()
                + ", Unity messages = " + UnityPlayer.messages.size());
    }
}
