/*
 * Draws a round-capped arc that turns over a full-circle rim, both stroked 3dp wide. onMeasure
 * asks for a 40dp square plus padding, and onSizeChanged fits the circle into the padded area.
 * onDraw works out the arc's angle from the uptime clock and asks for the next frame while the
 * view is shown, and onVisibilityChanged restarts that loop when the view becomes visible.
 */
package in.fenlarex.app.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate spinner: a green arc turning round a faint circle while the view is shown.
 */
public class ProgressWheel extends View {

    private static final int BAR_COLOR = 0xFF7BAA2F;
    private static final int RIM_COLOR = 0x337BAA2F;
    // Degrees the arc turns per second.
    private static final float SPIN_SPEED = 270f;
    private static final float ARC_LENGTH = 90f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The stroke width in pixels is 3dp times the display density, e.g. 9px at density 3.
        float barWidth = 3 * getResources().getDisplayMetrics().density;
        barPaint.setColor(BAR_COLOR);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        rimPaint.setColor(RIM_COLOR);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40dp when the layout leaves the size open.
        int defaultSize = (int) (40 * getResources().getDisplayMetrics().density);
        // resolveSize keeps the wanted size unless the parent's spec is exact or sets a lower
        // at-most limit.
        int width = resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the stroke is inset on each side so the stroke isn't clipped at the edge; e.g. a
        // 120px square with no padding and a 9px stroke gives a 111px diameter starting at 4.5.
        float half = barPaint.getStrokeWidth() / 2;
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight) - 2 * half;
        float left = getPaddingLeft() + (contentWidth - diameter) / 2;
        float top = getPaddingTop() + (contentHeight - diameter) / 2;
        circleBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        // The angle comes from elapsed time, not a per-frame step, so dropped frames don't slow
        // the spin: 2000ms gives 2000 * 270 / 1000 = 540, and 540 % 360 is 180. Taking % 360000
        // first keeps the product small before the float math.
        float startAngle = (SystemClock.uptimeMillis() % 360000L) * SPIN_SPEED / 1000f % 360f;
        canvas.drawArc(circleBounds, startAngle, ARC_LENGTH, false, barPaint);
        // A frame asks for the next one only while the view is shown, so a hidden wheel stops
        // redrawing.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Redrawing when the view becomes visible restarts the frame loop that onDraw stopped
        // while it was hidden.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
