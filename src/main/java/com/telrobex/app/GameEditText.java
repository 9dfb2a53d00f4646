/*
 * Text field that takes keyboard input for the game and mirrors it into native code through
 * JniApp. Its key listener handles Enter and Delete itself by rebuilding the text and cursor
 * position. In single-line mode a text watcher sends the whole text, with line breaks removed,
 * after every change while keyboardShowing is set. Done, Next and back end editing by notifying
 * native code and asking GameActivity to hide the keyboard; in multi-line mode the text is sent
 * only when Done is handled.
 */
package com.telrobex.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telrobex.JniApp;

class GameEditText extends EditText {
    protected boolean keyboardShowing = false;
    protected boolean showReturnKey = false;
    protected boolean displayNumpad = false;
    protected boolean dirty = false;

    private GameActivity activity;

    /**
     * Built on the application context; the activity is kept only so hideKeyboard can be called on
     * it.
     */
    public GameEditText(GameActivity _activity, AttributeSet attrs) {
        super(_activity.getApplication(), attrs);
        activity = _activity;
        this.setId(0);

        this.setCursorVisible(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        this.setBackgroundColor(Color.WHITE);
        this.setTextColor(Color.BLACK);


        // Returning true consumes the key, so the field's default handling of Enter, Delete and
        // Henkan never runs.
        this.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter replaces the selection with a newline: "abcd" with 1..3 selected
                        // becomes "a\nd" with the cursor at 2.
                        int start = GameEditText.this.getSelectionStart();
                        int end = GameEditText.this.getSelectionEnd();
                        String myString = GameEditText.this.getText().toString();
                        String newlineString = "\n";
                        // Special case if this is the first character in the string
                        if (myString.length() == 0) {
                            // An empty field gets just the newline, with the cursor placed after
                            // it.
                            GameEditText.this.setText(newlineString);
                            GameEditText.this.setSelection(newlineString.length());
                            return true;
                        }
                        myString = myString.substring(0, start) + newlineString + myString.substring(end, myString.length());
                        GameEditText.this.setText(myString);
                        start = start + newlineString.length();
                        if (start > myString.length()) {
                            start = myString.length() - 1;
                        }
                        GameEditText.this.setSelection(start);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (GameEditText.this.getText().length() > 0) {

                            // A collapsed cursor deletes the character before it, and a selection
                            // deletes the range: "abc" with the cursor at 2 gives start 1, then
                            // "ac" with the cursor at 1. At position 0, end is 0, so nothing
                            // changes but the key is still consumed.
                            int start = GameEditText.this.getSelectionStart();
                            int end = GameEditText.this.getSelectionEnd();
                            StringBuilder myString = new StringBuilder(GameEditText.this.getText().toString());
                            if (start == end)
                                start = end - 1;
                            if (end > 0) {
                                myString.replace(start, end, "");
                                GameEditText.this.setText(myString.toString());
                                GameEditText.this.setSelection(start);
                            }
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_HENKAN)
                        return true; // absorb this key
                }
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Multi-line text is not streamed here; callDone sends it through _replaceText
                // instead.
                if (keyboardShowing && !showReturnKey) {
                    JniApp.onReplaceText(_removeNewLines(getText().toString()));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or next action
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // Done and Next both end editing in the same way.
                    callDone();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Carries over only keyboardShowing and dirty; showReturnKey and displayNumpad start false in
     * the new field.
     */
    public GameEditText(GameEditText other, GameActivity _activity, AttributeSet attrs) {
        this(_activity, attrs);
        this.keyboardShowing = other.keyboardShowing;
        this.dirty = other.dirty;
    }

    /**
     * Replaces any filters already set with a single length limit.
     */
    public void setMaxLength(int _maxLength) {
        this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(_maxLength) });
    }

    /**
     * Back is handled before the IME sees it: on release, native code is told editing ended
     * without confirmation (false) and the keyboard is hidden; other keys go to dispatchKeyEvent.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // if back is pressed, hide keyboard and call done
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            JniApp.onDoneKeyPressed(false);
            activity.hideKeyboard(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Resets the flags and reports an unconfirmed done (false) to native code.
     */
    public void onRestore() {
        this.keyboardShowing = false;
        dirty = false;
        JniApp.onDoneKeyPressed(false);
    }

    /**
     * Autotest logging sees the text first, then native code gets done(true), and only then is
     * multi-line text sent, before the keyboard is hidden.
     */
    public void callDone() {
        this.dirty = false;
        if (JniApp.autotestEnabled()) {
            JniApp.autotestLogKeyboardEvent(getText().toString());
        }
        JniApp.onDoneKeyPressed(true);
        if (showReturnKey) {
            this._replaceText();
        }

        activity.hideKeyboard(true);
    }

    /**
     * In single-line mode, removes CRLF pairs, lone CRs and lone LFs: "a\r\nb\nc" becomes "abc".
     */
    public String _removeNewLines(String _string) {
        if (!this.showReturnKey) {
            _string = _string.replaceAll("\\r\\n|\\r|\\n", "");
        }
        return _string;
    }

    public void _replaceText() {
        JniApp.onReplaceText(_removeNewLines(this.getText().toString()));
    }
}
