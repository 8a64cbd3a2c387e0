package nl.quanobex.android.barcodescanner.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay drawn over the camera preview: a dimmed mask around a square scan frame, the frame's
 * border and a blinking laser line across its middle. It has the same size as the preview.
 * <p>
 * The colours are the app's colour resources viewfinder_mask, viewfinder_frame and
 * viewfinder_laser when they exist, otherwise built-in defaults.
 */
public class ViewfinderView extends View {

    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;

    /**
     * Side of the scan frame as a part of the view's shorter side.
     */
    private static final float FRAME_FRACTION = 0.625f;

    private static final int DEFAULT_MASK_COLOR = 0x60000000;
    private static final int DEFAULT_FRAME_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_LASER_COLOR = 0xFFCC0000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();

    private final int maskColor;
    private final int frameColor;
    private final int laserColor;
    private final int lineWidth;

    private int scannerAlpha;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        maskColor = resolveColor(context, "viewfinder_mask", DEFAULT_MASK_COLOR);
        frameColor = resolveColor(context, "viewfinder_frame", DEFAULT_FRAME_COLOR);
        laserColor = resolveColor(context, "viewfinder_laser", DEFAULT_LASER_COLOR);

        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = Math.max(1, Math.round(2 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        int side = Math.round(Math.min(width, height) * FRAME_FRACTION);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // Dim everything outside the frame.
        paint.setAlpha(255);
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // The frame's border.
        paint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + lineWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + lineWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - lineWidth, frame.top, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - lineWidth, frame.right, frame.bottom, paint);

        // The laser line fades in and out across the middle of the frame.
        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        int middle = frame.centerY();
        canvas.drawRect(frame.left + lineWidth, middle - lineWidth / 2 - 1,
                frame.right - lineWidth, middle + lineWidth / 2 + 1, paint);

        // Only the frame needs redrawing for the animation.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    @SuppressWarnings("deprecation")
    private static int resolveColor(Context context, String name, int defaultColor) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "color", context.getPackageName());
        if (id == 0) {
            return defaultColor;
        }
        try {
            return resources.getColor(id);
        } catch (Resources.NotFoundException e) {
            return defaultColor;
        }
    }
}
