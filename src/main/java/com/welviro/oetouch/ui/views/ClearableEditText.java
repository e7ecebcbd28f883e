/*
 * Keeps a clear icon in the right compound-drawable slot in step with the text: a text watcher
 * re-checks after every edit and adds or drops the icon. Touches in the icon's strip at the right
 * edge are taken by the view instead of the editor. On release they empty the field, which in turn
 * drops the icon through the same watcher, and then notify the optional listener.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.johnstonesupply.oetouch.R;

/**
 * A text field with a clear button at its right end, shown while the field holds text. Tapping
 * the button empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface OnTextClearedListener {
        void onTextCleared(ClearableEditText editText);
    }

    private Drawable clearIcon;
    private OnTextClearedListener textClearedListener;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_text);
        // setCompoundDrawables draws each drawable at its own bounds, so without these the icon
        // would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // The watcher only sees later edits, so text set before it was added is checked here.
        updateClearIcon();
    }

    public void setOnTextClearedListener(OnTextClearedListener listener) {
        textClearedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Slot 2 is the right-hand drawable, the one updateClearIcon fills.
        Drawable shown = getCompoundDrawables()[2];
        // Example: width 400, right padding 16, icon 48 wide gives a hit strip from x 336 on.
        if (shown != null && isEnabled()
                && event.getX() >= getWidth() - getPaddingRight() - shown.getBounds().width()) {
            // The touch is on the button: it clears the field instead of moving the cursor.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // This fires the watcher, which removes the icon since the length is now 0.
                setText(null);
                if (textClearedListener != null) {
                    textClearedListener.onTextCleared(this);
                }
            }
            // DOWN and MOVE are consumed too, so the gesture stays with this view until its UP
            // arrives.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // init runs after the superclass constructor, which may already have set text.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable wanted = (length() > 0) ? clearIcon : null;
        // Skips resetting the drawables on keystrokes that leave the icon state unchanged.
        if (drawables[2] != wanted) {
            setCompoundDrawables(drawables[0], drawables[1], wanted, drawables[3]);
        }
    }
}
