/*
 * Lays out reservation views on a vertical grid of hour rows. It also paints the grid itself, a
 * shaded band over elapsed time and a line at the current time. An AgendaAdapter adds and removes
 * the child views through the inner listener, and each child's tag must be a Reservation. Every
 * measure pass rebuilds startTime and endTime from the children's earliest begin and latest end,
 * widens that range around the current hour, rounds it to whole hours and fixes cellHeight as
 * pixels per hour. Layout and drawing then turn minutes after startTime into pixels through
 * cellHeight, so they depend on measure having run first. onLayout finally scrolls the attached
 * ScrollView to the current time.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.AgendaAdapter;
import nl.quanobex.telesto.planonpa.models.IAgendaViewChangeListener;
import nl.quanobex.telesto.planonpa.models.TimeSpan;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationType;

public class AgendaView extends RelativeLayout {
	/**
	 * Kept as a double so cellHeight / HOUR divides in floating point; integer division would turn
	 * 150 / 60 into 2 pixels per minute.
	 */
	private final static double HOUR = 60;
	private final static int ROW_LINE_COLOR = 0xffd3d3d3;
	private final static int HOUR_BACKGROUND_COLOR = 0xffeeeeee;
	private final static int OLDTIME_BACKGROUND_COLOR = 0xaaaaaaaa;
	private final static int SHADOW_COLOR = Color.BLACK;
	private final static int TIME_LINE_COLOR = Color.BLACK;
	private final static int HOUR_BOX_WIDTH = 30; // in DP
	private final static int RESERVATION_BOX_MARGIN = 1; // in DP
	private static final int HOUR_TEXT_COLOR = 0xff8d8d8d;
	private final static int DEFAULT_CELL_HEIGHT = 150;
	private static final int STROKE_WIDTH = 3;
	private static final int TIMELINE_VERTICAL_OFFSET = 0;
	private static final int TEXT_HEIGHT_SP = 12;
	/**
	 * One dp right of the 30 dp hour column, so reservation boxes start just past its divider
	 * line.
	 */
	private static final int BOX_HORIZONTAL_POSITION = 31;
	/**
	 * Distance in dp left above the current-time line when scrolling, so some elapsed time stays
	 * visible.
	 */
	private static final int DEFAULT_SCROLL_OFFSET = 40;
	private static final int MINIMUM_HOURS_BEFORE = 0;
	private static final int MINIMUM_HOURS_AFTER = 1;

	private AgendaAdapter adapter;
	/**
	 * Hour-aligned bounds of the grid after onMeasure; startTime is the top edge of the first row.
	 */
	private Calendar startTime;
	private Calendar endTime;
	private int width;
	private int height;
	/**
	 * Pixels per hour row, recomputed in onMeasure; every minute-to-pixel conversion depends on
	 * it.
	 */
	private int cellHeight = DEFAULT_CELL_HEIGHT;
	private final DisplayMetrics metrics;
	private final View timeLineBackground;
	private final View timeLine;
	/**
	 * ScrollView that is scrolled to the current time after each layout; when null, no scrolling
	 * happens.
	 */
	private ScrollView aScroller;

	public AgendaView(Context context) {
		super(context);
		metrics = context.getResources().getDisplayMetrics();

		timeLineBackground = new View(context);
		timeLineBackground.setBackgroundColor(OLDTIME_BACKGROUND_COLOR);
		timeLineBackground.setFocusable(false);

		timeLine = new View(context);
		timeLine.setBackgroundColor(TIME_LINE_COLOR);
		timeLine.setFocusable(false);
	}

	public AgendaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		metrics = context.getResources().getDisplayMetrics();

		timeLineBackground = new View(context);
		timeLineBackground.setBackgroundColor(OLDTIME_BACKGROUND_COLOR);
		timeLineBackground.setFocusable(false);

		timeLine = new View(context);
		timeLine.setBackgroundColor(TIME_LINE_COLOR);
		timeLine.setFocusable(false);

	}

	public AgendaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		metrics = context.getResources().getDisplayMetrics();

		timeLineBackground = new View(context);
		timeLineBackground.setBackgroundColor(OLDTIME_BACKGROUND_COLOR);
		timeLineBackground.setFocusable(false);

		timeLine = new View(context);
		timeLine.setBackgroundColor(TIME_LINE_COLOR);
		timeLine.setFocusable(false);
	}

	public AgendaView(Context context, ScrollView scroller) {
		super(context);
		metrics = context.getResources().getDisplayMetrics();

		// ViewGroups skip onDraw unless this flag is cleared; without it the grid and time line
		// are not painted for this instance.
		setWillNotDraw(false);

		aScroller = scroller;

		timeLineBackground = new View(context);
		timeLineBackground.setBackgroundColor(OLDTIME_BACKGROUND_COLOR);
		timeLineBackground.setFocusable(false);

		timeLine = new View(context);
		timeLine.setBackgroundColor(TIME_LINE_COLOR);
		timeLine.setFocusable(false);

		resetView();
	}

	private void calculateTimespan() {
		int cnt = getChildCount();
		if (cnt > 0) {
			startTime = Calendar.getInstance();
			// Every child must carry a Reservation tag, or these casts throw ClassCastException.
			// The first child's begin and the last child's end only seed the search; the loop
			// still takes the minimum begin and maximum end over all children.
			startTime.setTime(((Reservation) getChildAt(0).getTag()).scheduledBegin);
			endTime = Calendar.getInstance();
			endTime.setTime(((Reservation) getChildAt(cnt - 1).getTag()).scheduledEnd);

			for (int i = 0; i < cnt; i++) {
				View child = getChildAt(i);
				Reservation ri = (Reservation) child.getTag();
				if (ri.scheduledBegin.before(startTime.getTime())) {
					startTime.setTime(ri.scheduledBegin);
				}
				if (ri.scheduledEnd.after(endTime.getTime())) {
					endTime.setTime(ri.scheduledEnd);
				}
			}
		} else {
			// With no children the range collapses to now, and normalizeTimeSpan widens it to
			// whole hours around the current time.
			startTime = Calendar.getInstance();
			endTime = Calendar.getInstance();
		}

		// Normalize to whole hours
		normalizeTimeSpan();
	}

	private int convertMinuteToPixel(double minute) {
		// Example: cellHeight 300 gives 5 pixels per minute, so 90 minutes map to 450; the cast
		// truncates fractions toward zero.
		return (int) ((cellHeight / HOUR) * minute);
	}

	private int dp2px(int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics));
	}

	private void drawCells(Canvas canvas) {
		float textHeight = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, TEXT_HEIGHT_SP, metrics);

		Paint linePaint = getLinePaint();
		Paint fillPaint = getFillPaint();
		Paint textPaint = getTextPaint(textHeight);

		int hours = TimeSpan.getHourDifference(startTime, endTime);

		// Labels use hour of day modulo 24, so a range crossing midnight wraps: startTime 22:00
		// with i = 3 prints 1.
		int hour = startTime.get(Calendar.HOUR_OF_DAY);
		for (int i = 0; i < hours; i++) {
			canvas.drawRect(0, cellHeight * i, dp2px(HOUR_BOX_WIDTH), cellHeight
					* i + cellHeight, fillPaint);
			// The measured width centres the label in the hour column; its baseline sits
			// textHeight plus 6 pixels below the row top.
			float len = textPaint.measureText(""
					+ ((hour + i) % 24));
			canvas.drawText(""
					+ ((hour + i) % 24), dp2px(HOUR_BOX_WIDTH) / 2 - len / 2,
					cellHeight * i + 6 + textHeight, textPaint);

			canvas.drawLine(0, cellHeight * i + cellHeight - 1, width,
					cellHeight * i + cellHeight, linePaint);
		}

		// Divider between the hour column and the reservation area, drawn once over the full
		// measured height.
		canvas.drawLine(dp2px(HOUR_BOX_WIDTH), 0, dp2px(HOUR_BOX_WIDTH),
				height, linePaint);
	}

	private void drawTimeLine(Canvas canvas) {
		Paint linePaint = getCurrentTimePaint();
		Paint fillPaint = getOldTimeFillPaint();
		Paint shadowPaint = getShadowPaint();

		Calendar now = Calendar.getInstance();

		// top is the pixel offset of now below startTime; for example, 75 minutes with cellHeight
		// 300 gives 375.
		double minute = TimeSpan.getMinuteDifference(startTime, now);
		int top = (int) (minute * ((double) cellHeight / HOUR));
		// The order matters: the shadow strip just above top comes first, the translucent
		// past-time fill then covers everything from 0 to top, and the line is stroked last so it
		// stays visible. TIMELINE_VERTICAL_OFFSET is zero, so it shifts nothing.
		canvas.drawRect(0, top - dp2px(STROKE_WIDTH)
				- dp2px(TIMELINE_VERTICAL_OFFSET), width, top - dp2px(TIMELINE_VERTICAL_OFFSET), shadowPaint);
		canvas.drawRect(0, 0, width, top - dp2px(TIMELINE_VERTICAL_OFFSET),
				fillPaint);
		canvas.drawLine(0, top - dp2px(STROKE_WIDTH)
				- dp2px(TIMELINE_VERTICAL_OFFSET), width, top - dp2px(STROKE_WIDTH)
				- dp2px(TIMELINE_VERTICAL_OFFSET), linePaint);
	}

	private android.graphics.Paint getCurrentTimePaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setColor(TIME_LINE_COLOR);
		paint.setStrokeWidth(dp2px(STROKE_WIDTH));
		return paint;
	}

	private android.graphics.Paint getFillPaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(HOUR_BACKGROUND_COLOR);
		return paint;
	}

	private android.graphics.Paint getLinePaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setColor(ROW_LINE_COLOR);
		return paint;
	}

	private android.graphics.Paint getOldTimeFillPaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(OLDTIME_BACKGROUND_COLOR);
		return paint;
	}

	private Paint getShadowPaint() {
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(SHADOW_COLOR);
		paint.setShadowLayer((float) Math.PI, 0, 4, SHADOW_COLOR);
		return paint;
	}

	private Rect getSizedBoxForReservation(Reservation agendaItem) {

		// Top comes from the minutes between startTime and the begin, height from the
		// reservation's length. Example: cellHeight 300, startTime 09:00, a 09:30–10:30 booking at
		// density 1 gives top 150 and height 300, so Rect(32, 151, width - 1, 450).
		TimeSpan span = new TimeSpan(agendaItem.scheduledBegin, agendaItem.scheduledEnd);
		int boxHeight = convertMinuteToPixel(TimeSpan.getMinuteDifference(
				span.startTime, span.endTime));
		int top = getVerticalPosition(span.startTime);
		Rect result = new Rect(dp2px(BOX_HORIZONTAL_POSITION)
				+ dp2px(RESERVATION_BOX_MARGIN), top
				+ dp2px(RESERVATION_BOX_MARGIN), width - dp2px(RESERVATION_BOX_MARGIN), top + boxHeight);
		return result;
	}

	private Paint getTextPaint(float textHeight) {
		Paint paint = new Paint();
		paint.setTextSize(textHeight);
		paint.setColor(HOUR_TEXT_COLOR);
		paint.setAntiAlias(true);
		return paint;
	}

	private int getVerticalPosition(Calendar startTime) {
		return convertMinuteToPixel(TimeSpan.getMinuteDifference(this.startTime, startTime));
	}

	private void layoutChild(View child) {
		Reservation ri = (Reservation) child.getTag();
		Rect b = getSizedBoxForReservation(ri);

		// Children are measured here rather than in onMeasure, with EXACTLY specs matching the
		// box, so their content is sized to the reservation's span.
		child.measure(MeasureSpec.makeMeasureSpec(b.width(), MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(b.height(), MeasureSpec.EXACTLY));
		child.layout(b.left, b.top, b.right, b.bottom);
		// For the remaining reservation types, the start-time text is blanked when the box leaves
		// text2 shorter than one line of text, instead of showing a clipped line.
		if (ri.resType != ReservationType.ReserveNowFreeTime && ri.resType != ReservationType.TransactionPeriod) {
			TextView startTimeTextView = (TextView)child.findViewById(R.id.text2);
			if(startTimeTextView != null && startTimeTextView.getMeasuredHeight() < startTimeTextView.getTextSize()) {
				startTimeTextView.setText("");
			}
		}
	}

	private void normalizeTimeSpan() {
		Calendar now = Calendar.getInstance();

		// Got some sanity checks
		int hoursBefore = TimeSpan.getHourDifference(startTime, now);

		// A range starting after now is pulled back by setting only its hour to the current hour;
		// its date is left as it was.
		if (startTime.after(now)) {
			startTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));

		} else if (hoursBefore < MINIMUM_HOURS_BEFORE) {
			startTime.add(Calendar.HOUR_OF_DAY, hoursBefore
					+ MINIMUM_HOURS_BEFORE);
		}

		// endTime is compared with one hour past now, and it is pushed until it lies at least
		// MINIMUM_HOURS_AFTER whole hours beyond that, as TimeSpan counts hours.
		now.add(Calendar.HOUR_OF_DAY, 1);
		int hoursAfter = TimeSpan.getHourDifference(now, endTime);
		if (hoursAfter < MINIMUM_HOURS_AFTER) {
			endTime.add(Calendar.HOUR_OF_DAY, MINIMUM_HOURS_AFTER - hoursAfter);
		}

		// Make sure we don't have any minutes
		startTime.set(Calendar.MINUTE, 0);
		// The start is floored and the end raised to the next full hour, so 08:45–14:20 becomes
		// 08:00–15:00; seconds and milliseconds are not cleared.
		if (endTime.get(Calendar.MINUTE) > 0) {
			endTime.add(Calendar.HOUR_OF_DAY, 1);
		}
		endTime.set(Calendar.MINUTE, 0);
	}

	public int getDefaultScrollY() {
		Calendar now = Calendar.getInstance();
		// Pixel position of now, less 40 dp, so the time line appears a little below the top of
		// the scrolled view; close to startTime the result can be negative.
		int top = (int) (TimeSpan.getMinuteDifference(startTime, now) * ((double) cellHeight / HOUR))
				- dp2px(TIMELINE_VERTICAL_OFFSET) - dp2px(DEFAULT_SCROLL_OFFSET);
		return top;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The grid and shading are painted before the children, which the framework draws after
		// onDraw, so reservations appear above the past-time overlay.
		drawCells(canvas);
		drawTimeLine(canvas);

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++) {
			layoutChild(getChildAt(i));
		}
		// This runs on every layout pass, so any relayout moves the scroll position back to the
		// current time.
		if(aScroller != null) {
			aScroller.scrollTo(0, getDefaultScrollY());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are used whatever the measure mode; the offered height only serves as a
		// threshold for stretching rows.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		this.calculateTimespan();
		int cells = TimeSpan.getHourDifference(startTime, endTime);

		// Rows are 150 dp unless the offered height holds more, in which case they stretch to fill
		// it. Example: density 2, 5 hours, 2000 px offered: 300 × 5 = 1500 < 2000, so cellHeight
		// becomes 400 and height 2000. The final height is always a whole multiple of cellHeight.
		cellHeight = dp2px(DEFAULT_CELL_HEIGHT);
		if (height > (dp2px(DEFAULT_CELL_HEIGHT) * cells)) {
			cellHeight = height / cells;
		}
		height = cellHeight * cells;

		setMeasuredDimension(width, height);
	}

	public final void resetView() {
		if (adapter != null) {
			adapter.clear();
		}
		// The range is reset to now, and requestLayout rebuilds it from the remaining children on
		// the next measure.
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();
		requestLayout();
	}

	public void scrollToCurrentTime(ScrollView scroller) {
		// Only stores the scroller; the scroll itself happens on the next onLayout.
		aScroller = scroller;
	}

	public void setAdapter(AgendaAdapter agendaAdapter) {
		adapter = agendaAdapter;
		// Each call registers a new observer, through which the adapter then adds and removes this
		// view's children.
		adapter.registerViewChangeListener(new AgendaViewAdapterObserver());
	}

	private class AgendaViewAdapterObserver implements IAgendaViewChangeListener {
		@Override
		public void onAddView(View v) {
			// addView requests a new layout, so the next measure recomputes the time range with
			// this reservation included.
			addView(v);
		}

		@Override
		public void onRemoveAllViews() {
			removeAllViews();
		}

		@Override
		public void onRemoveView(View v) {
			removeView(v);
		}
	}
}
