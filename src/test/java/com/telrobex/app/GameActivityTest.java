/*
 * Exercises GameActivity and GameView under Robolectric, reading engine calls back from the log
 * through EngineCalls. The tests cover startup state and one-time init, how touch actions map to
 * engine calls, how a tap ends text entry, and the pause handling that marks the game inactive.
 * Calls made on the GL thread are waited for with EngineCalls.await, and their order is then
 * checked.
 */
package com.telrobex.app;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.telrobex.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(View.GONE, activity.editText.getVisibility());
        assertFalse(((LockableScrollView) activity.editText.getParent()).isScrollable());
        assertTrue(activity.gameView.hasFocus());

        // Two surface changes and two frames: init must use only the first size (800x480, locale
        // en, US and "United States"), while update runs once per frame.
        activity.gameView.onSurfaceChanged(null, 800, 480);
        activity.gameView.onSurfaceChanged(null, 1024, 768);
        activity.gameView.onDrawFrame(null);
        activity.gameView.onDrawFrame(null);

        List<String> calls = EngineCalls.all();
        String init = "oneTimeInit(assets, " + activity.getFilesDir().getAbsolutePath() + ", 800, 480, en, US, United States)";
        assertEquals(1, Collections.frequency(calls, init));
        // setDeviceInfo must also run only once, although the surface changes twice.
        assertEquals(1, calls.stream().filter(call -> call.startsWith("setDeviceInfo(")).count());
        assertEquals(1, calls.stream().filter(call -> call.startsWith("oneTimeInit(")).count());
        assertEquals(2, Collections.frequency(calls, "update()"));
    }

    @Test
    public void touchesReachTheEngine() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameView view = activity.gameView;
        EngineCalls.clear();
        // The expected mapping: DOWN to touchBegan, MOVE to touchMoved, UP to touchEnded and
        // CANCEL to touchCancelled. Pointer-down and pointer-up report only the acting pointer,
        // here id 3 at (40, 50), and never pointer 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 25, 0));
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN));
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 16, 26, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 17, 27, 0));
        assertEquals(Arrays.asList("touchBegan(0, 10.0, 20.0)", "touchMoved(0, 15.0, 25.0)",
                "touchBegan(3, 40.0, 50.0)", "touchEnded(3, 40.0, 50.0)",
                "touchEnded(0, 16.0, 26.0)", "touchCancelled(0, 17.0, 27.0)"), EngineCalls.all());
    }

    /**
     * Builds a two-pointer event whose action index is 1, the second pointer with id 3. For
     * example, ACTION_POINTER_DOWN (5) | (1 << 8) gives 261.
     */
    private static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
        MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
        second.id = 3;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords secondAt = new MotionEvent.PointerCoords();
        at.x = 15;
        at.y = 25;
        secondAt.x = 40;
        secondAt.y = 50;
        return MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new MotionEvent.PointerProperties[] { first, second }, new MotionEvent.PointerCoords[] { at, secondAt },
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapWhileTheFieldHasFocusSendsItsTextAndHidesTheKeyboard() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The text contains a newline and the return key is off, so the text sent to the engine
        // must come out as "abcd".
        activity.showKeyboard("ab\ncd", 20, false, false);
        assertTrue(activity.editText.hasFocus());
        EngineCalls.clear();

        // A tap while the field has focus sends the text first, then done with false, and only
        // then the touch itself. Afterwards the field is hidden and the game view has focus.
        activity.gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
        assertEquals(Arrays.asList("onReplaceText(abcd)", "onDoneKeyPressed(false)", "touchEnded(0, 5.0, 6.0)"),
                EngineCalls.all());
        assertFalse(activity.editText.keyboardShowing);
        assertEquals(View.GONE, activity.editText.getVisibility());
        assertTrue(activity.gameView.hasFocus());
    }

    @Test
    public void pauseRunsTheSleepHandlerOnTheGlThreadAndOnlyTheFrontGameIsActive() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        SharedPreferences prefs = activity.getSharedPreferences("tacoPushSharedPrefs", 0);
        // After setup, resume has already marked the game active.
        assertTrue(prefs.getBoolean("active", false));
        final String[] sleepThread = new String[1];
        // Records the name of the thread the sleep handler runs on, then keeps its normal
        // behaviour by calling super.run().
        activity.gameView.onSleep = new Sleep() {
            @Override public void run() {
                sleepThread[0] = Thread.currentThread().getName();
                super.run();
            }
        };

        controller.pause();
        assertFalse(prefs.getBoolean("active", true));
        // onAppSleep runs on the GL thread, so the test waits for it instead of checking the log
        // at once.
        assertTrue(EngineCalls.await("onAppSleep()"));
        assertTrue(sleepThread[0].startsWith("GLThread"));

        controller.resume();
        assertTrue(prefs.getBoolean("active", false));
    }

    @Test
    public void rewardedVideoEventsReachTheEngineOnTheGlThread() throws Exception {
        GameView view = Robolectric.buildActivity(GameActivity.class).setup().get().gameView;
        EngineCalls.clear();
        // Each event is passed to the GL thread. Waiting for the last one is enough, because the
        // expected list shows they arrive in the order they were sent.
        view.onRewardedVideoAvailabilityChanged(true);
        view.onRewardedVideoAdOpened();
        view.onRewardedVideoAdShowFailed("no fill", 509);
        view.onRewardedVideoAdClicked("shop", "coins", 5);
        view.onRewardedVideoAdRewarded("shop", "coins", 5);
        view.onRewardedVideoAdClosed();
        assertTrue(EngineCalls.await("rewardedVideoDidClose()"));
        assertEquals(Arrays.asList("rewardedVideoHasChangedAvailability(true)", "rewardedVideoDidOpen()",
                "rewardedVideoDidFailToShowWithError(no fill, 509)", "didClickRewardedVideo(shop, coins, 5)",
                "didReceiveRewardForPlacement(shop, coins, 5)", "rewardedVideoDidClose()"), EngineCalls.all());
    }
}
