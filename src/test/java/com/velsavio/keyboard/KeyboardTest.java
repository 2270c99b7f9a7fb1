/*
 * Tests the text entry wrapper around the activity's edit text. It covers the init settings,
 * showing and closing, text and caret changes, confirm and cancel actions, input limits and the
 * height ratios the wrapper reports. Keyboard is a singleton, so setup rebinds it to this test's
 * activity and removes listeners left from earlier instances. Each test opens it with show(),
 * which takes effect only after the main looper idles, then checks the views and the callbacks
 * recorded by Engine.
 */
package com.velsavio.keyboard;

import static android.text.InputType.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velsavio.StartedApp;
import com.velsavio.framework.Velsavio;
import com.velsavio.platform.R;

import engine.Engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

public class KeyboardTest extends StartedApp {
    private Keyboard k;
    private MyEditText e;
    /**
     * Root layout two levels above the edit text; the input bar is its child, and child 1 is the
     * dismiss button once that is enabled.
     */
    private ViewGroup main;

    /**
     * The singleton may be bound to an earlier test's activity: a fresh one takes its place. The
     * visible frame is the display's size, so a display of 300 px plays an IME over the 470 px layout.
     */
    @Before
    public void bind() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(300);
        k = Keyboard.getInstance();
        idle();
        Field a = Keyboard.class.getDeclaredField("_activity");
        a.setAccessible(true);
        if (a.get(k) != activity) {
            Constructor<Keyboard> c = Keyboard.class.getDeclaredConstructor();
            c.setAccessible(true);
            setStatic(Keyboard.KeyboardInstanceHolder.class, "INSTANCE", k = c.newInstance());
            idle();
        }
        // Removing Keyboard listeners from other instances ensures that lifecycle events, such as
        // the pause in height(), reach only k.
        Field l = Velsavio.class.getDeclaredField("sListeners");
        l.setAccessible(true);
        ((List<?>) l.get(null)).removeIf(o -> o instanceof Keyboard && o != k);
        e = activity.findViewById(R.id.edit_text);
        main = (ViewGroup) e.getParent().getParent();
    }

    /**
     * show() returns true but visibility changes only after idle(), which is why the false check
     * comes first.
     */
    private void open() {
        assertTrue(k.show());
        assertFalse(k.isVisible());
        idle();
    }

    /**
     * Closing takes a frame, not just idle(), before isVisible() turns false.
     */
    private void close() {
        assertTrue(k.close());
        frame();
        assertFalse(k.isVisible());
    }

    /**
     * Each call builds a new input connection, so commits and editor actions take the same path a
     * soft keyboard would.
     */
    private InputConnection ime() {
        return e.onCreateInputConnection(new EditorInfo());
    }

    private String text() {
        return e.getText().toString();
    }

    /**
     * Compares only the latest call with that name; earlier calls are ignored.
     */
    private static void is(String call, Object... args) {
        assertArrayEquals(args, Engine.last(call));
    }

    /**
     * Forces a layout pass so view sizes, margins and height callbacks are recomputed.
     */
    private void layout() {
        main.requestLayout();
        frame();
    }

    @Test
    public void init() {
        // Return actions 0 to 5 map in order to DONE, GO, NEXT, SEND, SEARCH and DONE again for 5.
        // NO_EXTRACT_UI is added in each case.
        int[] acts = {IME_ACTION_DONE, IME_ACTION_GO, IME_ACTION_NEXT, IME_ACTION_SEND, IME_ACTION_SEARCH, IME_ACTION_DONE};
        for (int i = 0; i < 6; i++) {
            k.initReturnAction(i);
            idle();
            assertEquals(acts[i] | IME_FLAG_NO_EXTRACT_UI, e.getImeOptions());
        }
        k.initText("abc");
        open();
        int n = main.getChildCount();
        // While the keyboard is open, each of these thirteen init calls is refused with one
        // warning. Text, ime options and child count stay as they were, and the seven init calls
        // made before opening log no warnings.
        k.initText("z");
        k.initMaxCharacters(1);
        k.initPasteEnabled(false);
        k.initAutocorrectEnabled(true);
        k.initDismissButtonEnabled(true);
        k.initShowInputBar(true);
        k.initMultilineEnabled(true);
        k.initIsPassword(true);
        k.initCloseOnConfirm(true);
        k.initCloseOnDone(true);
        k.initCloseOnEmptyTextAction(true);
        k.initCancelOnEmptyTextAction(true);
        k.initReturnAction(1);
        idle();
        assertEquals(13, ShadowLog.getLogsForTag("Keyboard").stream().filter(w -> w.type == Log.WARN).count());
        assertEquals("abc", text());
        assertEquals(IME_ACTION_DONE | IME_FLAG_NO_EXTRACT_UI, e.getImeOptions());
        assertEquals(n, main.getChildCount());
    }

    @Test
    public void show() {
        k.initText("abc");
        k.initIsPassword(true);
        open();
        assertTrue(k.isVisible() && e.isFocused());
        // Opening puts the caret at the end of the initial text: 3 for "abc".
        assertEquals(3, e.getSelectionStart());
        assertEquals(TYPE_TEXT_VARIATION_PASSWORD | TYPE_CLASS_TEXT, e.getInputType());
        close();
        k.initIsPassword(false);
        k.initAutocorrectEnabled(true);
        open();
        assertEquals(TYPE_TEXT_FLAG_AUTO_COMPLETE | TYPE_TEXT_FLAG_AUTO_CORRECT | TYPE_CLASS_TEXT, e.getInputType());
        close();
        k.initAutocorrectEnabled(false);
        open();
        // With password and autocorrect both off, the input type is VISIBLE_PASSWORD rather than
        // plain text.
        assertEquals(TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | TYPE_CLASS_TEXT, e.getInputType());
        close();
        k.initMultilineEnabled(true);
        open();
        assertTrue(!e.isSingleLine() && e.getMaxLines() > 1);
    }

    @Test
    public void typing() {
        k.initText("ab");
        idle();
        e.setSelection(1);
        open();
        // Because opening moved the caret to the end, "c" lands after "ab" and the first caret
        // callback reports 3. Moving to 1 afterwards adds the later callback that is() checks.
        ime().commitText("c", 1);
        e.setSelection(1);
        frame();
        is("TextUpdatedCallback", "abc");
        assertArrayEquals(new Object[] {"abc", 3}, Engine.calls("CaretPositionChangedCallback").get(0));
        is("CaretPositionChangedCallback", "abc", 1);
    }

    @Test
    public void confirm() {
        Button ok = activity.findViewById(R.id.text_ok_button);
        k.initText("hi");
        open();
        // Confirm sends "hi" and empties the field. A text of a single space is also sent, but the
        // field keeps it and the keyboard stays open.
        ok.performClick();
        frame();
        is("TextEnteredCallback", "hi");
        assertEquals("", text());
        k.setText(" ");
        idle();
        ok.performClick();
        frame();
        is("TextEnteredCallback", " ");
        assertTrue(k.isVisible());
        assertEquals(" ", text());
        close();
        k.initCloseOnDone(true);
        k.initCancelOnEmptyTextAction(true);
        k.initCloseOnEmptyTextAction(true);
        open();
        // With cancel and close on empty text enabled, the text " " counts as empty, so GO cancels
        // with it and closes the keyboard.
        ime().performEditorAction(IME_ACTION_GO);
        frame();
        is("TextCanceledCallback", " ");
        assertFalse(k.isVisible());
        k.initText("yo");
        open();
        // DONE with close-on-done sends the text and closes the keyboard.
        ime().performEditorAction(IME_ACTION_DONE);
        frame();
        is("TextEnteredCallback", "yo");
        assertFalse(k.isVisible());
    }

    @Test
    public void dismiss() {
        k.initDismissButtonEnabled(true);
        k.initText("ab");
        idle();
        // Enabling dismiss puts a button at child 1 of main, and after layout its area equals
        // main's. Clicking it cancels, closes and detaches the button; the next open attaches it
        // again.
        View b = main.getChildAt(1);
        layout();
        assertTrue(b instanceof Button);
        assertEquals(main.getWidth() * main.getHeight(), b.getWidth() * b.getHeight());
        open();
        b.performClick();
        frame();
        is("TextCanceledCallback", "ab");
        assertFalse(k.isVisible());
        assertNull(b.getParent());
        open();
        assertSame(main, b.getParent());
    }

    @Test
    public void textAndCaret() {
        k.initText("abc");
        idle();
        e.setSelection(2);
        // While closed, text() reads empty, caretPosition() reads 0, and all three setters return
        // false without touching the field.
        assertEquals("", k.text());
        assertFalse(k.setText("x") || k.clearText() || k.setCaretPosition(1));
        assertEquals(0, k.caretPosition());
        idle();
        assertEquals("abc", text());
        assertEquals(2, e.getSelectionStart());
        open();
        assertTrue(k.setText("abcd"));
        idle();
        assertEquals("abcd", k.text());
        // Caret positions are clamped to the text length: 9 on "abcd" becomes 4.
        assertTrue(k.setCaretPosition(9));
        assertEquals(4, k.caretPosition());
        k.setCaretPosition(1);
        assertEquals(1, k.caretPosition());
        assertTrue(k.clearText());
        idle();
        assertEquals("", k.text());
    }

    @Test
    public void height() {
        float h = main.getHeight();
        open();
        layout();
        // Ratios are visible height over main's height. Opening over a 300 px display reports 1 to
        // 300/h, and closing reports the reverse.
        is("KeyboardHeightChangedCallback", 1f, 300 / h);
        close();
        is("KeyboardHeightChangedCallback", 300 / h, 1f);
        k.initShowInputBar(true);
        open();
        layout();
        View bar = (View) e.getParent();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        // With the input bar shown, the bar sits at the top of the visible frame. The ratio drops
        // by the bar's height, and its top margin equals 300 minus that height.
        float r = (300 - bar.getHeight()) / h;
        is("KeyboardHeightChangedCallback", 1f, r);
        assertEquals(300 - bar.getHeight(), p.topMargin);
        assertEquals(main.getWidth(), p.width);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(200);
        layout();
        r = (200 - bar.getHeight()) / h;
        is("KeyboardHeightChangedCallback", 1f, r);
        assertEquals(200 - bar.getHeight(), p.topMargin);
        // Pausing the activity reports the current ratio back to 1, closes the keyboard and sets
        // the bar's width to 0.
        controller.pause();
        frame();
        is("KeyboardHeightChangedCallback", r, 1f);
        assertFalse(k.isVisible());
        assertEquals(0, p.width);
    }

    @Test
    public void limits() {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "xyz"));
        open();
        assertTrue(e.onTextContextMenuItem(android.R.id.paste));
        assertEquals("xyz", text());
        close();
        k.initText("");
        k.initPasteEnabled(false);
        k.initMaxCharacters(2);
        open();
        // Paste is allowed by default. With paste disabled, both paste menu items are refused, and
        // a limit of 2 truncates the committed "abc" to "ab".
        assertFalse(e.onTextContextMenuItem(android.R.id.paste) || e.onTextContextMenuItem(android.R.id.pasteAsPlainText));
        ime().commitText("abc", 1);
        assertEquals("ab", text());
    }
}
