package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * A short message in a bubble next to a view. A tap on the bubble, outside it, or back dismisses
 * it.
 */
public class TextBubble {

    /**
     * Where the bubble goes relative to its anchor. When there is no room on that side it goes
     * above the anchor, or below it when there is no room above either.
     */
    public enum RelativePosition {
        Above,
        ToRightOf
    }

    public interface OnTextBubbleDismissedListener {
        void onTextBubbleDismissed(TextBubble bubble);
    }

    private final PopupWindow popup;
    private final TextView textView;
    private final int margin;
    private OnTextBubbleDismissedListener dismissedListener;

    public TextBubble(Context context, String text) {
        textView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_text_bubble, null);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        margin = UIUtils.dpToPixels(8, context);

        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches and back to dismiss the window; the bubble
        // draws its own.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissedListener != null) {
                    dismissedListener.onTextBubbleDismissed(TextBubble.this);
                }
            }
        });
    }

    public void setOnDismissListner(OnTextBubbleDismissedListener listener) {
        dismissedListener = listener;
    }

    public void showRelativeTo(View anchor, RelativePosition position) {
        View root = anchor.getRootView();
        int windowWidth = root.getWidth();
        int windowHeight = root.getHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int anchorX = location[0];
        int anchorY = location[1];

        int maxWidth = windowWidth - 2 * margin;
        if (position == RelativePosition.ToRightOf) {
            maxWidth = Math.min(maxWidth, windowWidth - anchorX - anchor.getWidth() - margin);
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();

        int x;
        int y;
        if (position == RelativePosition.ToRightOf && maxWidth >= width && width > 0) {
            x = anchorX + anchor.getWidth();
            y = clamp(anchorY + (anchor.getHeight() - height) / 2, margin, windowHeight - height - margin);
        } else {
            if (position == RelativePosition.ToRightOf) {
                // Measured again at the full width for the fallback above the anchor.
                textView.measure(View.MeasureSpec.makeMeasureSpec(windowWidth - 2 * margin, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                width = textView.getMeasuredWidth();
                height = textView.getMeasuredHeight();
            }
            x = clamp(anchorX + (anchor.getWidth() - width) / 2, margin, windowWidth - width - margin);
            y = anchorY - height;
            if (y < margin) {
                y = anchorY + anchor.getHeight();
            }
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        popup.dismiss();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
