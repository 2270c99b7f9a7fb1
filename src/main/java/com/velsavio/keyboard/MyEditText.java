package com.velsavio.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The input bar's text field. Pastes can be refused, and every change of selection is reported to
 * the Keyboard, which drops the event while it is hidden.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        _constructed = true;
    }

    public void setPasteEnable(boolean pasteEnable) {
        _pasteEnable = pasteEnable;
    }

    /**
     * With pasting disabled, paste and paste as plain text are refused and nothing is inserted.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (!_pasteEnable && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * EditText's own constructor sets the text, which already fires this; those calls are skipped
     * so that building the field does not create the Keyboard.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (!_constructed) {
            return;
        }
        Keyboard.getInstance().callCaretPositionChangedCallback(getText().toString(), selStart);
    }

    private boolean _constructed;
    private boolean _pasteEnable = true;
}
