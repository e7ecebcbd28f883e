package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * A multi-line text field ruled like a note pad: a line is drawn under every text line, and the
 * rules go on down to the bottom of the field when the text is shorter than the field.
 */
public class RuledEditText extends AppCompatEditText {
    private final Paint rulePaint = new Paint();

    public RuledEditText(Context context) {
        super(context);
        init(context);
    }

    public RuledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RuledEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        rulePaint.setStyle(Paint.Style.STROKE);
        rulePaint.setStrokeWidth(Math.max(1, UIUtils.dpToPixels(1, context) / 2));
        rulePaint.setColor(UIUtils.getColor(context, R.color.ruled_line));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        if (lineHeight > 0) {
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            // The rules scroll with the text, and cover the whole visible area.
            int bottom = getScrollY() + getHeight() - getPaddingBottom();
            int lineCount = Math.max(getLineCount(), 1);
            int baseline = getLineBounds(0, null) + 1 + (int) rulePaint.getStrokeWidth();
            for (int i = 0; baseline <= bottom; i++) {
                canvas.drawLine(left, baseline, right, baseline, rulePaint);
                baseline = (i + 1 < lineCount)
                        ? getLineBounds(i + 1, null) + 1 + (int) rulePaint.getStrokeWidth()
                        : baseline + lineHeight;
            }
        }
        super.onDraw(canvas);
    }
}
