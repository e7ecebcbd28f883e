package com.welviro.oetouch.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as a laser line across its middle.
 *
 */

public class ViewfinderView extends View {

    /**
     * One Paint is shared by every draw step, so each step resets the color, style and stroke
     * width it relies on.
     */
    private final Paint paint;
    private final int maskColor;
    private final int laserColor;
    private final int frameColor;

    // This object is required to grab the current framing rect from the camera manager
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        maskColor = UIUtils.getColor(context, R.color.viewfinder_mask);
        laserColor = UIUtils.getColor(context, R.color.viewfinder_laser);
        frameColor = UIUtils.getColor(context, R.color.viewfinder_box);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }

        // Get the framing rect of the camera
        Rect frame = cameraManager.getFramingRect();
        // Stays null until the camera manager has set its parameters. In that case nothing is
        // drawn, not even the mask.
        if (frame == null) {
            return;
        }

        // Start configuring the paint (color, style)
        // We'll use this same paint several times
        int width = getWidth();
        int height = getHeight();

        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);

        // Draw the portion of the screen outside the barcode scanning window
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The mask is four strips around the frame. The side and bottom strips start one pixel
        // past frame.right and frame.bottom. Example: frame (240,760,840,1160) on a 1080 wide view
        // gives a left strip at x 0–240, a right strip at x 841–1080, and a bottom strip from y
        // 1161.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // Draw a border around the scanning window
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // Drawn after the mask so the border sits on top of it.
        canvas.drawRect(frame, paint);

        // Draw the laser line
        paint.setColor(laserColor);
        paint.setStrokeWidth(1);
        // This is the vertical midpoint of the frame: top 760 and bottom 1160 give 960. The line
        // is inset 12 px from each side.
        int lineOffset = (frame.bottom - frame.top) / 2 + frame.top;
        canvas.drawLine(frame.left + 12, lineOffset, frame.right - 12, lineOffset, paint);
    }
}
