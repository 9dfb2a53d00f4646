/*
 * Checks GameEditText's handling of input once showKeyboard has opened it with a maximum length of
 * 5. It covers typed text reaching the engine without newlines, Enter and Delete editing at the
 * cursor, and Done, Next and Back ending the entry. openKeyboard clears the log afterwards, so
 * each test sees only the calls its own edits cause.
 */
package com.telrobex.app;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.telrobex.EngineCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameEditTextTest {
    GameActivity activity;
    GameEditText editText;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        editText = activity.editText;
    }

    private void openKeyboard(String text, boolean showReturnKey) {
        activity.showKeyboard(text, 5, showReturnKey, false);
        EngineCalls.clear();
    }

    private boolean press(int keyCode) {
        return editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void typedTextReachesTheEngineWithoutNewlinesUpToMaxLength() {
        openKeyboard("a", false);
        assertEquals(View.VISIBLE, editText.getVisibility());
        assertTrue(editText.hasFocus());
        // The newline counts toward the maximum of 5, so "def" is cut to "d". The engine still
        // gets the text without the newline: "abc", then "abcd".
        editText.append("b\nc");
        editText.append("def");
        assertEquals("ab\ncd", editText.getText().toString());
        assertEquals(Arrays.asList("onReplaceText(abc)", "onReplaceText(abcd)"), EngineCalls.all());
    }

    @Test
    public void enterAndDeleteEditAtTheCursor() {
        openKeyboard("", true);
        // With the return key shown, Enter is consumed and puts a newline at the cursor.
        assertTrue(press(KeyEvent.KEYCODE_ENTER));
        assertEquals("\n", editText.getText().toString());
        assertEquals(1, editText.getSelectionStart());

        editText.setText("abc");
        editText.setSelection(3);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("abc\n", editText.getText().toString());
        assertEquals(4, editText.getSelectionStart());

        editText.setSelection(2);
        // Delete removes the character before the cursor: with the cursor at 2, "abc\n" becomes
        // "ac\n" and the cursor moves to 1.
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("ac\n", editText.getText().toString());
        assertEquals(1, editText.getSelectionStart());
        editText.setSelection(1, 3);
        // With a selection, Delete removes the selected range 1 to 3, "c\n", leaving "a".
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("a", editText.getText().toString());

        assertTrue(press(214));
        assertEquals("a", editText.getText().toString());
        // None of these key edits is expected to reach the engine.
        assertEquals(Collections.emptyList(), EngineCalls.all());
    }

    @Test
    public void doneNextAndBackEndTheEntry() {
        openKeyboard("hi", true);
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done first checks autotestEnabled, then reports done as true and sends the final text.
        assertEquals(Arrays.asList("autotestEnabled()", "onDoneKeyPressed(true)", "onReplaceText(hi)"), EngineCalls.all());
        assertFalse(editText.keyboardShowing);
        assertEquals(View.GONE, editText.getVisibility());

        openKeyboard("hi", false);
        editText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Next also reports done as true, but with the return key off no text is sent after it.
        assertEquals(Arrays.asList("autotestEnabled()", "onDoneKeyPressed(true)"), EngineCalls.all());
        assertFalse(editText.keyboardShowing);

        openKeyboard("hi", false);
        // Back is caught before the input method gets it and reports done as false. Focus then
        // returns to the game view.
        assertTrue(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("onDoneKeyPressed(false)"), EngineCalls.all());
        assertFalse(editText.keyboardShowing);
        assertTrue(activity.gameView.hasFocus());
    }
}
