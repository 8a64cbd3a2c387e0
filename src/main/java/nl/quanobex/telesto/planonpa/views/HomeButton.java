/*
 * Draws a clickable tile with an optional icon bitmap centred above a one-line label, over a
 * background that switches from a flat colour to a lighter gradient while pressed. Each layout
 * pass runs calculateIconRect before calculateTextSizeAndPosition, because the label baseline is
 * placed below the icon rectangle. onDraw then only paints the stored rectangle, label and
 * position. Setters and brand change the image, text or background and request a new layout so
 * both are recomputed. setIconInformation shows a cached bitmap first and later swaps in a
 * downloaded one.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.HomeButtonTheme;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.async.IResultHandler;

public class HomeButton extends View implements IBrandable {

    private static final float ICON_SIZE_MODIFIER = 0.5f;
    private static final int ICON_MARGIN_DP = 8;
    private static final float COLOR_LIGHTEN_MOD = 1.2f;
    private static final int TEXT_HEIGHT_SP = 10;

    private final Paint textPaint;
    private final String brandId;
    private String label;
    private String fullLabel;
    private Bitmap image;
    private Rect imageRect;
    private Point textLocation;
    /**
     * Colour restored by unbrand; only the constructor and setBackgroundColor set it, brand does
     * not.
     */
    private int backgroundColor;
    private IconInformation iconInfo;

    /**
     * Pixel values converted once from 8 dp and 10 sp. margin insets the content box on every side
     * and also separates icon from label.
     */
    float margin;
    float textHeight;

    /**
     * Constructs a HomeButton with the provided context and a default color scheme.
     *
     * @param context The Context the HomeButton is running in, through which it can access the current theme, resources, etc.
     * @param brandId Overriding theme id. {@linkplain nl.quanobex.telesto.webservice.api.model.BrandingTheme#homeButtonMap} for possible values
     */
    public HomeButton(Context context, String brandId) {
        super(context);
        this.brandId = brandId;

        label = "text";
        fullLabel = label;
        image = null;
        backgroundColor = 0xffdddddd;

        // Clickable lets the background receive the pressed state that selects the gradient layer.
        setClickable(true);
        setFocusable(true);

        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_MARGIN_DP, getResources().getDisplayMetrics());
        textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_HEIGHT_SP, getResources().getDisplayMetrics());

        setBackgroundDrawable(createButtonSelector(backgroundColor));

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textHeight);
    }

    /**
     * Caps the icon height at half the inner height and never above the bitmap's own height, keeps
     * the aspect ratio, and centres icon, margin and one text line together vertically. Example:
     * inner height 200 with an 80-high, 160-wide bitmap gives imgH = min(100, 80) = 80 and imgW =
     * 80 / 80 * 160 = 160. Adding margin turns inner-box offsets into view coordinates.
     */
    private void calculateIconRect(int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        if (image != null) {
            int imgH = (int) Math.min(h * ICON_SIZE_MODIFIER, image.getHeight());
            int imgW = (int) (imgH / (float) image.getHeight() * image.getWidth());

            int x = (int) ((w / 2.0f) - (imgW / 2.0f) + margin);
            int y = (int) ((h / 2.0f) - ((imgH + textHeight + margin) / 2.0f) + margin);

            imageRect = new Rect(x, y, x + imgW, y + imgH);
        } else {
            imageRect = null;
        }
    }

    private void calculateTextSizeAndPosition(int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        // The tablet size is set before measuring, so truncation uses the size that is drawn.
        if (getResources().getBoolean(R.bool.isTablet)) {
            textPaint.setTextSize(textHeight + 3.0f);
        } else {
            textPaint.setTextSize(textHeight);
        }

        // Every layout starts from the text given to setText, so a shortened label can grow back
        // when more width is available.
        String text = fullLabel;
        label = text;
        float len = textPaint.measureText(label);
        int i = 0;

        // Each pass drops one more trailing character and appends a dot until the label fits the
        // inner width, so "Reports" becomes "Report." and then "Repor.". If nothing fits, the loop
        // stops at "." once i reaches the text length.
        while(len > w && i < text.length()) {
            ++i;
            label = text;
            label = label.substring(0, label.length() - i) + ".";
            len = textPaint.measureText(label);
        }

        int y;
        // y is a baseline. With an icon it sits one margin plus one text height below the icon;
        // without one it is derived from the inner height only.
        if (imageRect != null) {
            y = (int) (imageRect.bottom + margin + textHeight);
        } else {
            y = (int) (h / 2 - textHeight / 2.0f);
        }

        // With centre-aligned text, x is the middle of the whole view: the inner width plus both
        // margins, halved.
        int x = (int) ((w + margin * 2.0f) / 2.0f);

        textLocation = new Point(x, y);
    }

    /**
     * The normal state puts a flat colour over the drop shadow, and the pressed state puts a
     * gradient over it, running from the colour at the bottom to a lighter shade at the top. The
     * pressed entry must be added first, because a state list uses the first match and the empty
     * state set matches everything.
     */
    private StateListDrawable createButtonSelector(int color) {
        Drawable shadowDrawable = getResources().getDrawable(R.drawable.btn_drop_shadow);
        ColorDrawable colorDrawable = new ColorDrawable(color);

        GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{color, DrawableUtils.getLighterColor(color, COLOR_LIGHTEN_MOD)});
        LayerDrawable normalDrawable = new LayerDrawable(new Drawable[] {shadowDrawable, colorDrawable});
        LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[] {shadowDrawable, gradDrawable});

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{},normalDrawable);

        return stateListDrawable;
    }

    private void downloadIcon() {
        if (iconInfo == null) {
            return;
        }

        // A cached bitmap is shown at once, but the download still runs. Its result replaces the
        // image only when it is non-null and the task reports a newer version.
        Bitmap bitmap = ImageCacheUtils.getCachedImage(getContext(), iconInfo);
        if (bitmap != null) {
            image = bitmap;
            requestLayout();
        }

        final ImageTask task = new ImageTask(getContext(), iconInfo, null);
        task.setOnResultHandler(new IResultHandler<Bitmap>() {
            @Override
            public void onComplete(Bitmap result) {
                if (result != null && task.hasNewVersion()) {
                    XLog.debug("Image downloaded for homebutton");
                    image = result;
                    // A new bitmap can change the icon size, so layout must rerun; invalidate
                    // forces the redraw.
                    requestLayout();
                    invalidate();
                }
            }
        });
        task.runTask();
    }

    @Override
    public void brand(BrandingTheme brandingTheme, boolean animate) {
        // Without a brand id, or without a theme entry for it, the background stays unchanged.
        if (brandId != null) {
            XLog.debug("BrandID: " + brandId);
            HomeButtonTheme buttonTheme = brandingTheme.homeButtonMap.get(brandId);
            if (buttonTheme != null) {
                String colorStr = buttonTheme.color;
                if (colorStr.startsWith("#"))
                    colorStr = colorStr.substring(1);

                // ORing with opaque alpha overrides any alpha in the string: "#3366CC" gives
                // 0xff3366cc, and "80FF0000" gives 0xffff0000.
                int color = 0xff000000 | (int) Long.parseLong(colorStr, 16);
                setBackgroundDrawable(createButtonSelector(color));
            }
        }

        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null && imageRect != null) {
            canvas.drawBitmap(image, null, imageRect, null);
        }

        canvas.drawText(label, textLocation.x, textLocation.y, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Both calculations get the box inset by margin on each side, and only its width and
        // height are used. The icon rect must come first.
        calculateIconRect((int) margin+left, (int) margin+top,
                right-(int) margin, bottom-(int)margin);
        calculateTextSizeAndPosition((int) margin+left, (int) margin+top,
                right-(int) margin, bottom-(int)margin);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        setBackgroundDrawable(createButtonSelector(color));
        requestLayout();
    }

    public void setIconInformation(IconInformation info) {
        iconInfo = info;
        downloadIcon();
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        requestLayout();
    }

    public void setImageResource(int resId) {
        image = BitmapFactory.decodeResource(getResources(), resId);
        requestLayout();
    }

    /**
     * Resetting fullLabel makes the next layout truncate from the new full text.
     */
    public void setText(String text) {
        label = text;
        fullLabel = text;
        requestLayout();
    }

    @Override
    public void unbrand() {
        // Rebuilds the selector from the last colour set by the constructor or setBackgroundColor,
        // which drops any brand colour.
        setBackgroundDrawable(createButtonSelector(backgroundColor));
        requestLayout();
    }
}
