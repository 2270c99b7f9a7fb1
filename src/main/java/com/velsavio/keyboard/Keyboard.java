/*
 * Runs one on-screen text entry session: an input bar holding a text field and a confirm button,
 * laid over the activity's root RelativeLayout, plus a transparent full-size dismiss button and
 * the soft keyboard, with results sent to native callbacks. The init* setters store options and
 * queue view updates to the AndroidUi context, and they are refused while the keyboard is visible.
 * show() applies the input type, raises the soft keyboard and sets _isVisible, and close() undoes
 * this. While visible, a global layout listener reads the window's visible frame to place the
 * input bar just above the keyboard, falling back to timer-driven retries when the frame has not
 * shrunk yet. Confirm, editor actions and the dismiss button queue work to the Main context, which
 * reports the text as entered or canceled and then closes or clears the field.
 */
package com.velsavio.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.platform.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single instance registers itself as an activity listener once its setup runs, so pause, stop
 * and destroy of the activity all close the keyboard.
 */
public class Keyboard extends AbstractActivityListener {

    /**
     * The holder class is initialized on the first getInstance call, so the instance and its
     * queued UI setup are created lazily, and the JVM's class initialization makes this happen
     * once even under concurrent calls.
     */
    static final class KeyboardInstanceHolder {
        private static final Keyboard INSTANCE = new Keyboard();
    }

    public static Keyboard getInstance() {
        return KeyboardInstanceHolder.INSTANCE;
    }

    /**
     * The text is applied later on the AndroidUi context; because the field has a text watcher,
     * the change is also reported through TextUpdatedCallback.
     */
    public void initText(final String text) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setText(text);
            }
        });
    }

    /**
     * The queued runnable builds the filter from _maxCharacters when it runs, not from the
     * argument. A value of zero or below stores the field but queues no filter change, so any
     * length filter set earlier stays on the field.
     */
    public void initMaxCharacters(final int maxNumberOfCharacters) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _maxCharacters = maxNumberOfCharacters;
        if (maxNumberOfCharacters > 0) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    final InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(_maxCharacters);
                    // setFilters replaces the whole filter array, so the field ends up with this
                    // one length filter only.
                    _editText.setFilters(filterArray);
                }
            });
        }
    }

    public void initPasteEnabled(final boolean pasteEnabled) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setPasteEnable(pasteEnabled);
            }
        });
    }

    /**
     * Stored only; show() reads it when choosing the input type, and a password setting takes
     * precedence over it.
     */
    public void initAutocorrectEnabled(boolean autocorrectEnabled) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _autocorrectEnabled = autocorrectEnabled;
        }
    }

    /**
     * The stored flag is read when the runnable runs, so the last call queued before it runs
     * decides whether the button is attached.
     */
    public void initDismissButtonEnabled(final boolean dismissButtonEnabled) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _dismissButtonEnabled = dismissButtonEnabled;
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    if (_dismissButtonEnabled) {
                        // The parent check keeps the button from being added twice, because adding
                        // a view that already has a parent throws.
                        if (_dismissButton.getParent() == null) // if the dismiss button has no parent, add it to the main relative layout
                        {
                            // Inserting at index 1 puts the button above the layout's first child
                            // in drawing order but below the input bar, which was added after it.
                            _mainLayout.addView(_dismissButton, 1);
                        }
                    } else {
                        if (_dismissButton.getParent() != null) {
                            _mainLayout.removeView(_dismissButton);
                        }
                    }
                }
            });
        }
    }

    /**
     * Read by onGlobalLayoutChange, which otherwise only reports the keyboard height, and by
     * close() when computing the focus-out ratio.
     */
    public void initShowInputBar(boolean showInputBar) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _showInputBar = showInputBar;
        }
    }

    /**
     * Also used by show(), which adds the multi-line input type flag when it is set.
     */
    public void initMultilineEnabled(final boolean multilineEnabled) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _multilineEnabled = multilineEnabled;
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    // Multiline allows any number of lines; otherwise the field is capped at one
                    // line.
                    _editText.setMaxLines(_multilineEnabled ? Integer.MAX_VALUE : 1);
                }
            });
        }
    }

    /**
     * Stored only; show() reads it to choose the password input type.
     */
    public void initIsPassword(boolean isPassword) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _isPassword = isPassword;
        }
    }

    /**
     * Passed by the confirm button to actionButtonPressed, deciding between closing and clearing
     * the field after a confirm.
     */
    public void initCloseOnConfirm(boolean closeOnConfirm) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _closeOnConfirm = closeOnConfirm;
        }
    }

    /**
     * Passed by the editor action listener to actionButtonPressed, so the soft keyboard's action
     * key can close or clear independently of the confirm button.
     */
    public void initCloseOnDone(boolean closeOnDone) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _closeOnDone = closeOnDone;
        }
    }

    /**
     * When the text is empty or whitespace, actionButtonPressed closes or clears only if this is
     * set; otherwise the keyboard and text stay as they are.
     */
    public void initCloseOnEmptyTextAction(boolean closeOnEmptyTextAction) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _closeOnEmptyTextAction = closeOnEmptyTextAction;
        }
    }

    /**
     * When set, empty or whitespace-only text is reported through TextCanceledCallback instead of
     * TextEnteredCallback.
     */
    public void initCancelOnEmptyTextAction(boolean cancelOnEmptyTextAction) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            _cancelOnEmptyTextAction = cancelOnEmptyTextAction;
        }
    }

    /**
     * Maps 0 to DONE, 1 to GO, 2 to NEXT, 3 to SEND and 4 to SEARCH; any other value, for example
     * 7 or -1, falls back to DONE.
     */
    public void initReturnAction(int returnType) {
        if (_isVisible) {
            Log.w("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        } else {
            if (returnType == 0) {
                _actionType = EditorInfo.IME_ACTION_DONE;
            } else if (returnType == 1) {
                _actionType = EditorInfo.IME_ACTION_GO;
            } else if (returnType == 2) {
                _actionType = EditorInfo.IME_ACTION_NEXT;
            } else if (returnType == 3) {
                _actionType = EditorInfo.IME_ACTION_SEND;

            } else if (returnType == 4) {
                _actionType = EditorInfo.IME_ACTION_SEARCH;
            } else {
                _actionType = EditorInfo.IME_ACTION_DONE;
            }
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    // IME_FLAG_NO_EXTRACT_UI is added so the input method does not replace the app
                    // with its full-screen extract editor, keeping the input bar visible.
                    _editText.setImeOptions(_actionType | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                }
            });
        }
    }

    /**
     * All view fields stay null until this queued setup runs on the AndroidUi context, so every
     * other method relies on it having run first. The content view's first child must be a
     * RelativeLayout, or the cast throws.
     */
    private Keyboard() {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _activity = Velsavio.getActivity();
                _rootView = _activity.getWindow().getDecorView();

                // find the main relative layout
                ViewGroup w = Velsavio.getActivity().findViewById(android.R.id.content);
                _mainLayout = (RelativeLayout) w.getChildAt(0);

                LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // inflate the input bar and keep the reference to the view
                _inputBarView = inflater.inflate(R.layout.input_bar, _mainLayout, false);
                _confirmButton = _inputBarView.findViewById(R.id.text_ok_button);

                // Hidden means width 0 and top margin 0; the rest of the class treats a width of 0
                // as the sign that the bar is not displayed.
                hideInputBar();
                _editText = _inputBarView.findViewById(R.id.edit_text);
                _mainLayout.addView(_inputBarView);
                // bringToFront moves the bar to the end of the child list, and on API 21 and up
                // the large elevation also draws it above any elevated siblings.
                _inputBarView.bringToFront();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _inputBarView.setElevation(1000);
                }

                // create the dismiss button that will be the size of the app
                _dismissButton = new Button(_activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                _dismissButton.setLayoutParams(params);
                // Transparent, so it covers the app content without changing how it looks while
                // still catching taps outside the input bar.
                _dismissButton.setBackgroundColor(Color.TRANSPARENT);
                // Must follow the creation of the dismiss button, confirm button and text field,
                // since it attaches listeners to all three.
                setUserInteractionListeners();

                // The decor view's global layout callback fires after each layout pass, including
                // when the soft keyboard resizes the window, which drives the input bar placement.
                _rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        onGlobalLayoutChange();
                    }
                });
                Velsavio.addListener(Keyboard.this);
            }
        });
    }

    private void setUserInteractionListeners() {
        // when the user taps on the dismiss button, the keyboard is closed, the text is discarded and the C++
        // get notified that the user canceled the input
        _dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissButtonPressed();
            }
        });

        // when the confirm button is pressed, the C++ gets notified with the text that is currently in the text field.
        // The text field and the keyboard are cleared/closed depending on the option selected
        _confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButtonPressed(_closeOnConfirm);
            }
        });

        // when the user types something in the field, the C++ gets notified with the current text contained in the box
        _editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The runnable reads the field's text when it runs rather than using the passed
                // sequence, so the latest text is reported even if several edits were queued.
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        TextUpdatedCallback(_editText.getText().toString());
                    }
                });
            }

        });

        // any editor action from the soft keyboard is handled like pressing the action button
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action id is handled the same way, and returning true consumes the
                // action.
                actionButtonPressed(_closeOnDone);
                return true;
            }
        });
    }

    // the callback that the C++ gets notified on when the input was canceled
    private static native void TextCanceledCallback(final String text);

    // the callback that the C++ gets notified on when the text was entered
    private static native void TextEnteredCallback(final String text);

    // the callback that gets called when the keyboard height is changed
    private static native void KeyboardHeightChangedCallback(final float oldHeight, final float newHeight);

    // the callback that gets called when the text inside the box is changed
    private static native void TextUpdatedCallback(final String text);

    private static native void CaretPositionChangedCallback(final String text, final int caretPosition);

    /**
     * Text counts as empty when it is empty or only whitespace. For example, "  " with
     * cancel-on-empty set gives TextCanceledCallback("  "), and if close-on-empty is not set the
     * keyboard stays open with "  " kept. "hi" with closeOnAction false gives TextEntered("hi")
     * followed by clearText().
     */
    public void actionButtonPressed(final boolean closeOnAction) {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {

                final String text = _editText.getText().toString();
                boolean emptyTextAction = (text == null || text.isEmpty() || text.trim().length() == 0);
                if (emptyTextAction && _cancelOnEmptyTextAction) {
                    TextCanceledCallback(text);
                } else {
                    TextEnteredCallback(text);
                }

                // close the keyboard if required or clear the input and keep it open
                if (!emptyTextAction || _closeOnEmptyTextAction) {
                    if (closeOnAction) {
                        close();
                    } else {
                        clearText();
                    }
                }
            }
        });
    }

    /**
     * Always reports a cancel with the current text and then closes, whatever the empty-text
     * options are.
     */
    void dismissButtonPressed() {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                TextCanceledCallback(_editText.getText().toString());
                close();
            }
        });
    }

    /**
     * Calls made while the keyboard is not visible are dropped instead of being forwarded to
     * native code.
     */
    void callCaretPositionChangedCallback(final String text, final int caretPosition) {
        if (!_isVisible) {
            return;
        }

        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                CaretPositionChangedCallback(text, caretPosition);
            }
        });
    }

    // method used to get keyboard size
    private void onGlobalLayoutChange() {
        // Layout passes are ignored until show() has set the visible flag.
        if (!_isVisible) {
            return;
        }

        if (!_showInputBar) {
            // make sure the input bar is hidden
            hideInputBar();

            Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                @Override
                public void run() {
                    final Rect r = new Rect();
                    _mainLayout.getWindowVisibleDisplayFrame(r);
                    // Without the bar, the ratio is the visible bottom over the layout height; a
                    // bottom of 1200 in a 2000-pixel layout reports 0.6.
                    KeyboardHeightChangedCallback(1.0f, (float) r.bottom / (float) _mainLayout.getHeight());
                }
            });
            return;
        }

        final Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
        int mainHeight = _mainLayout.getHeight();
        int inputBarHeight = _inputBarView.getHeight();

        // While a size is marked for ignoring, a frame whose bottom or width matches it is
        // skipped, so the next layout pass is evaluated instead.
        if (_temporaryKeyboardHeightToIgnore != -1 && _temporaryKeyboardWidthToIgnore != 1 && (r.bottom == _temporaryKeyboardHeightToIgnore || r.width() == _temporaryKeyboardWidthToIgnore)) {
            // the reported size matches the one marked to be ignored, wait for the next notification
            return;
        }

        // Detects a width change of a displayed bar: for example, a bar laid out 1080 wide with a
        // new frame 1920 wide, equal to the layout width, is hidden and that frame is marked.
        if (p.topMargin != (mainHeight - inputBarHeight) && p.width != 0 && r.width() != p.width && r.width() == _mainLayout.getWidth()) {
            // remember this size so it gets ignored on the next notification and hide the input bar for now
            _temporaryKeyboardWidthToIgnore = r.width();
            _temporaryKeyboardHeightToIgnore = r.bottom;

            hideInputBar();
            return;
        }

        // A frame that passes the checks clears the markers, so a later width change can be
        // detected again.
        _temporaryKeyboardWidthToIgnore = -1;
        _temporaryKeyboardHeightToIgnore = -1;

        // A bar that has never been shown is shown at once. A shown bar in the wrong place is only
        // hidden; setLayoutParams requests a layout, and the next pass sees width 0 and shows it
        // at the new position.
        if (r.bottom != mainHeight) {
            if (p.topMargin != (r.bottom - inputBarHeight) || p.width != r.width()) {
                // the input bar doesn't match where the bottom of the keyboard is
                if (p.width == 0) // if this is the first time we notify about the displaying of the input bar (the width is still 0)
                {
                    showInputBar();
                } else {
                    hideInputBar();
                }
            }
        } else {
            // The frame bottom still equals the layout height, so the keyboard is not reflected
            // yet and the check is retried after 100 ms. Each such pass adds a timer, and all of
            // them are kept so close() can cancel pending ones. A timer ends its thread once fired.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               delayedShowInputBar();
                               t.cancel();
                           }
                       }
                    , _waitingTimeBetweenRetries);

            synchronized (_delayedShowInputBarTimers) {
                _delayedShowInputBarTimers.add(t);
            }
        }
    }

    /**
     * Does nothing when the bar is already hidden, which avoids a new layout request and the extra
     * global layout callback it would cause. clearAnimation stops any fade-in that is still
     * running.
     */
    private void hideInputBar() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();

        if (p.width != 0) {
            _inputBarView.clearAnimation();

            p.topMargin = 0;
            p.width = 0;

            _inputBarView.setLayoutParams(p);
        }
    }

    // the window height may not be updated together with the window rect, so the keyboard height is checked
    // again with a limited number of retries before the input bar is displayed

    private List<Timer> _delayedShowInputBarTimers = new ArrayList<Timer>();
    /**
     * Shared by all retry chains; every exit path of delayedShowInputBar resets it to 0.
     */
    private int _currentNumberOfDelayedDisplayRetries = 0;
    private int _maxNumberOfDelayedDisplayRetries = 8;
    /**
     * Used both as the timer delay before the first check and as the sleep between retries, in
     * milliseconds.
     */
    private int _waitingTimeBetweenRetries = 100;

    /**
     * Runs on a Timer thread. It re-checks up to 8 times, sleeping 100 ms inside this same call,
     * then shows the bar anyway. The worst case is about 100 ms of timer delay plus 800 ms of
     * sleeps, with a recursion depth of 9. The counter is reset on every exit so the next chain
     * starts at 0; chains from several timers run one at a time.
     */
    private synchronized void delayedShowInputBar() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
        final Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);
        // A visible bottom different from the layout height means the keyboard is now reflected in
        // the frame.
        if (r.bottom != _mainLayout.getHeight()) {
            // keyboard height ok
            if (p.width != 0) {
                // input bar is already displayed nothing else to do
                _currentNumberOfDelayedDisplayRetries = 0;
                return;
            } else {
                // input bar was not displayed, display it now
                if (p.topMargin != (r.bottom - _inputBarView.getHeight()) || p.width != r.width()) {
                    // showInputBar posts the positioning to the AndroidUi context, since this
                    // method runs on a Timer thread.
                    showInputBar();
                }

                _currentNumberOfDelayedDisplayRetries = 0;
                return;
            }
        } else {
            // keyboard wrong size
            if (_currentNumberOfDelayedDisplayRetries == _maxNumberOfDelayedDisplayRetries) {
                // we tried enough times, give up, something else might be wrong.
                if (p.topMargin != (r.bottom - _inputBarView.getHeight()) || p.width != r.width()) {
                    // After the last retry the bar is shown even though the frame still reaches
                    // the full layout height.
                    showInputBar();
                }
                _currentNumberOfDelayedDisplayRetries = 0;
                return;
            } else {
                try {
                    // The sleep holds this object's lock, so other timers' chains wait for this
                    // one to finish.
                    Thread.sleep(_waitingTimeBetweenRetries);
                } catch (Exception e) {

                } finally {
                    // An interrupted sleep still counts as a retry, because the increment and the
                    // recursive call run in finally.
                    _currentNumberOfDelayedDisplayRetries++;
                    delayedShowInputBar();
                }
            }
        }
    }

    private void showInputBar() {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // The check is repeated here because close() may have run between queueing and
                // running, and the bar must not reappear then.
                if (!_isVisible) {
                    return;
                }

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
                final Rect r = new Rect();
                _mainLayout.getWindowVisibleDisplayFrame(r);

                // The bar's top sits right above the keyboard: a visible bottom of 1200 with a
                // 100-pixel bar gives a top margin of 1100 and a width equal to the frame's width.
                p.topMargin = r.bottom - _inputBarView.getHeight();
                p.width = r.width();

                _inputBarView.setLayoutParams(p);

                if (_inputBarView.getAlpha() == 1.0f && _isVisible) {
                    // animate only if the alpha is 1.0 (final alpha values) and if we need it to be displayed
                    Animation fadeInAnimation = new AlphaAnimation(0, 1);
                    fadeInAnimation.setDuration(_fadeInDuration);
                    _inputBarView.setAnimation(fadeInAnimation);
                }

                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        // Continuing the example, 1100 over a layout height of 2000 reports a new
                        // height ratio of 0.55, measured to the top of the bar.
                        KeyboardHeightChangedCallback(1.0f, (float) (r.bottom - _inputBarView.getHeight()) / (float) _mainLayout.getHeight());
                    }
                });
            }
        });
    }

    /**
     * Returns true as soon as the work is queued. _isVisible turns true only when the runnable
     * runs, so until then init* calls are still accepted and text queries report the keyboard as
     * not visible.
     */
    public boolean show() {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                hideInputBar();
                // Attaches the dismiss button only if it is enabled and not already attached.
                if (_dismissButtonEnabled && _dismissButton.getParent() == null) {
                    _mainLayout.addView(_dismissButton, 1);
                }

                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput shows the soft keyboard when it is hidden and hides it when it
                // is shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Password takes precedence over autocorrect; with neither, the visible-password
                // variation is used so the text stays readable without autocorrect.
                int multiline = _multilineEnabled ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0;
                if (_isPassword) {
                    _editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | multiline);
                } else if (_autocorrectEnabled) {
                    _editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT | multiline);
                } else {
                    _editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT | multiline);
                }

                _editText.requestFocus();
                // Puts the caret at the end of any preset text; "abc" gives position 3.
                _editText.setSelection(_editText.getText().length());

                // Set last, so layout callbacks only start handling the bar once the field is
                // configured.
                _isVisible = true;
            }
        });

        return true;
    }

    /**
     * Reads the field on the calling thread and returns an empty string while the keyboard is not
     * visible.
     */
    public String text() {
        if (!_isVisible) {
            Log.e("Keyboard", "Keyboard is not yet visible! Display the keyboard before requesting the text.");
            return "";
        }
        return _editText.getText().toString();
    }

    /**
     * true only means the change was queued to the AndroidUi context, and it will also fire
     * TextUpdatedCallback through the text watcher.
     */
    public boolean setText(final String text) {
        if (!_isVisible) {
            Log.e("Keyboard", "Keyboard is not yet visible! Display the keyboard before changing the text.");
            return false;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setText(text);
            }
        });

        return true;
    }

    /**
     * Returns false without clearing when the keyboard is not visible, as setText does.
     */
    public boolean clearText() {
        return setText("");
    }

    /**
     * Returns the selection start, or 0 while the keyboard is not visible.
     */
    public int caretPosition() {
        if (!_isVisible) {
            Log.e("Keyboard", "Keyboard is not yet visible! Display the keyboard before requesting the caret position.");
            return 0;
        }

        return _editText.getSelectionStart();
    }

    public boolean setCaretPosition(final int caretPosition) {
        if (!_isVisible) {
            Log.e("Keyboard", "Keyboard is not yet visible! Display the keyboard before changing the caret position.");
            return false;
        }

        // Positions past the end are moved to the end: asking for 10 on "abc" sets the caret to 3.
        int closestAllowedCaretPosition = caretPosition;
        int length = _editText.getText().length();
        if (caretPosition > length) {
            closestAllowedCaretPosition = length;
        }

        _editText.setSelection(closestAllowedCaretPosition);

        return true;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * Pending retry timers are cancelled first so no delayed show runs after closing. _isVisible
     * turns false only when the queued UI work runs. Returns false and logs a warning when already
     * closed.
     */
    public boolean close() {
        if (!_isVisible) {
            Log.w("Keyboard", "You are trying to close the keyboard but it is already closed!");
            return false;
        }

        synchronized (_delayedShowInputBarTimers) {
            for (Timer t : _delayedShowInputBarTimers) {
                t.cancel();
                // purge drops the cancelled tasks from the timer's queue.
                t.purge();
            }

            _delayedShowInputBarTimers.clear();
        }

        InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input bar's window token identifies the window whose soft keyboard is hidden.
        imm.hideSoftInputFromWindow(_inputBarView.getWindowToken(), 0);

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                if (_dismissButton.getParent() != null) {
                    _mainLayout.removeView(_dismissButton);
                }
                hideInputBar();
                _isVisible = false;
            }
        });

        // trigger a keyboard height change with the focus out ratio when closing the keyboard

        final Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);

        int offset = 0;
        if (_showInputBar) {
            offset = _inputBarView.getHeight();
        }

        // With the bar shown, this repeats showInputBar's ratio: bottom 1200, bar 100 and height
        // 2000 give 0.55, reported as the change from 0.55 to 1.0. Without the bar, the offset is
        // 0 and the ratio is 0.6.
        final float focusOutRatio = (float) (r.bottom - offset) / (float) _mainLayout.getHeight();
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {

            @Override
            public void run() {
                KeyboardHeightChangedCallback(focusOutRatio, 1.0f);
            }
        });

        return true;
    }

    @Override
    public void onPause() {
        // When the keyboard is already closed, close() only logs a warning and returns false, so
        // this is harmless after a normal close.
        Keyboard.getInstance().close();
        super.onPause();
    }

    @Override
    public void onStop() {
        Keyboard.getInstance().close();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Keyboard.getInstance().close();
        super.onDestroy();
    }

    private Activity _activity;
    private View _rootView;
    private View _inputBarView;
    private MyEditText _editText;
    private Button _dismissButton;
    private Button _confirmButton;
    private RelativeLayout _mainLayout;
    /**
     * Holds one of the EditorInfo action constants chosen by initReturnAction, and is 0 until that
     * method is called.
     */
    private int _actionType;

    /**
     * -1 means no frame size is marked for ignoring; onGlobalLayoutChange sets both markers
     * together and clears them together.
     */
    private int _temporaryKeyboardHeightToIgnore = -1;
    private int _temporaryKeyboardWidthToIgnore = -1;

    /**
     * These options all default to false until their init* setter is called.
     */
    private boolean _dismissButtonEnabled;
    private boolean _showInputBar;
    private boolean _multilineEnabled;
    private boolean _isPassword;
    private boolean _closeOnConfirm;
    private boolean _closeOnDone;
    private boolean _closeOnEmptyTextAction;
    private boolean _cancelOnEmptyTextAction;
    private boolean _autocorrectEnabled;
    private int _maxCharacters;

    /**
     * Gates the init* setters, the text and caret accessors, the layout handling and the caret
     * callback; show and close change it only from their queued AndroidUi work.
     */
    private boolean _isVisible = false;
    /**
     * Duration of the input bar's fade-in, in milliseconds.
     */
    private int _fadeInDuration = 250;

}
