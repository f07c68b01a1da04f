/*
 * Records finger strokes as lists of integer pixel points with event times, and draws them into an
 * offscreen bitmap as smoothed curves whose width varies with speed. Each touch goes through
 * onTouchEvent into two paths: addPointToCurrentStroke keeps a filtered copy for the Signature,
 * and StrokeRenderer builds cubic Bézier segments that DrawingCanvas samples into dots while
 * adding up ink length. onDraw only copies that bitmap to the screen, so onSizeChanged must
 * allocate it first; until then drawing is skipped. Finished strokes go into a
 * ChangeNotifyingList, and each change reports emptiness, judged by ink length, to the listener.
 * Public methods must run on the main thread.
 */
package com.zalsavel.payments.android.models.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalsavel.payments.android.payment.Signature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class SignatureView extends View {
  /**
   * Committed strokes, one list per finger-down-to-up gesture; each point is (x, y) truncated to
   * whole pixels plus the event time. Adding or clearing fires the content listener.
   */
  private final ChangeNotifyingList<List<Triple<Integer, Integer, Long>>> strokes;
  /**
   * Points of the gesture still in progress; copied into strokes on ACTION_UP and then emptied.
   */
  private final List<Triple<Integer, Integer, Long>> currentStroke;
  private final DrawingCanvas drawingCanvas;
  private final StrokeRenderer renderer;
  private final Paint paint;
  /**
   * Minimum movement before a new point is stored: the scaled slop divided by density, e.g. 16 px
   * at density 2 gives 8, compared against raw pixel distances.
   */
  private final float touchSlop;
  private OnContentChangedListener listener;

  /**
   * In dp; converted to pixels by isSignatureEmpty.
   */
  public static final float TRIM_THRESHOLD = 5;
  public static final float DEFAULT_STROKE_WIDTH = 3;

  public SignatureView(Context context) {
    this(context, null, 0);
  }

  public SignatureView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // The callback reads the field at call time, so a listener set later is still reached.
    strokes = new ChangeNotifyingList<List<Triple<Integer, Integer, Long>>>(() -> {
      OnContentChangedListener listener = SignatureView.this.listener;
      if (listener != null)
        listener.onChanged(isSignatureEmpty());
      return Unit.INSTANCE;
    });
    currentStroke = new ArrayList<>();

    drawingCanvas = new DrawingCanvas();
    renderer = new StrokeRenderer();

    Paint paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(true);
    paint.setColor(0xFF2265A9);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
    this.paint = paint;

    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / context.getResources().getDisplayMetrics().density;
  }

  public final int getColor() {
    assertMainThread();
    return paint.getColor();
  }

  /**
   * Only affects segments drawn afterward; pixels already in the bitmap keep their color, and no
   * redraw is requested.
   */
  public final void setColor(int color) {
    assertMainThread();
    paint.setColor(color);
  }

  /**
   * Holds only committed strokes; a gesture still under the finger is left out.
   */
  public final Signature getSignature() {
    assertMainThread();
    return new Signature(strokes.snapshot());
  }

  /**
   * The ink amount is reset before strokes.clear() fires the listener, so the listener sees the
   * view as empty. If no strokes were committed, the list stays silent and no callback runs.
   */
  public final void clear() {
    assertMainThread();
    drawingCanvas.clear();
    strokes.clear();
    currentStroke.clear();
    invalidate();
  }

  /**
   * Only a listener different from the current one is stored and told the current state at once;
   * setting null clears it without a call.
   */
  public final void setOnContentChangedListener(OnContentChangedListener listener) {
    assertMainThread();
    if (!Intrinsics.areEqual(this.listener, listener)) {
      this.listener = listener;
      if (SignatureView.this.listener != null)
        SignatureView.this.listener.onChanged(isSignatureEmpty());
    }
  }

  /**
   * Wraps the function in a new listener each time, so it always replaces the old one and always
   * reports the current state.
   */
  public final void setOnContentChangedListener(Function1<? super Boolean, Unit> callback) {
    assertMainThread();
    this.listener = isEmpty -> callback.invoke(isEmpty);
    if (SignatureView.this.listener != null)
      SignatureView.this.listener.onChanged(isSignatureEmpty());
  }

  /**
   * Empty while total ink is below 5 dp in pixels, e.g. under 10 px at density 2, so a tap or tiny
   * scribble still counts as empty.
   */
  private boolean isSignatureEmpty() {
    return drawingCanvas.getInkAmount() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRIM_THRESHOLD, getResources().getDisplayMetrics());
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled view, or a null event, gets the default handling.
    if (!isEnabled() || event == null)
      return super.onTouchEvent(event);

    boolean isCanvasAltered = false;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        addPointToCurrentStroke(event.getX(), event.getY(), event.getEventTime());
        renderer.startStroke(event.getX(), event.getY(), event.getEventTime());
        isCanvasAltered = true;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // Batched samples since the last event come first, oldest first, so curves follow the real
        // path before the current position is added.
        for (int i = 0; i < event.getHistorySize(); i++) {
          final float x = event.getHistoricalX(i);
          final float y = event.getHistoricalY(i);
          final long timestamp = event.getHistoricalEventTime(i);
          addPointToCurrentStroke(x, y, timestamp);
          renderer.extendStroke(x, y, timestamp, drawingCanvas, paint);
        }

        addPointToCurrentStroke(event.getX(), event.getY(), event.getEventTime());
        renderer.extendStroke(event.getX(), event.getY(), event.getEventTime(), drawingCanvas, paint);

        isCanvasAltered = true;
        break;
      }
      // The release point is stored in the stroke but not passed to the renderer; the copy is
      // needed because currentStroke is emptied next.
      case MotionEvent.ACTION_UP: {
        addPointToCurrentStroke(event.getX(), event.getY(), event.getEventTime());
        strokes.add(CollectionsKt.toList(currentStroke));
        currentStroke.clear();
        renderer.reset();

        isCanvasAltered = true;
        break;
      }
    }

    if (isCanvasAltered) {
      invalidate();
    }

    // Returning true for every action keeps the rest of the gesture coming to this view; actions
    // other than down, move and up change nothing.
    return true;
  }

  /**
   * Distance is measured from the last stored point, whose coordinates were already truncated to
   * ints.
   */
  private void addPointToCurrentStroke(float x, float y, long time) {
    Double distanceFromLast = null;
    Triple<Integer, Integer, Long> lastPoint = CollectionsKt.lastOrNull(currentStroke);
    if (lastPoint != null) {
      final float dx = x - lastPoint.getFirst();
      final float dy = y - lastPoint.getSecond();
      distanceFromLast = Math.sqrt(dx * dx + dy * dy);
    }

    // The first point of a stroke is always kept; later ones only if farther than touchSlop, e.g.
    // with slop 8, (10,10) then (13,14) is 5 away and dropped.
    if (distanceFromLast == null || distanceFromLast > touchSlop)
      currentStroke.add(new Triple<Integer, Integer, Long>((int) x, (int) y, time));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new size recycles the old bitmap and starts a blank one; the same size just erases it.
    drawingCanvas.resize(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (canvas == null || isInEditMode())
      return;

    // After onDetachedFromWindow the bitmap is gone, so nothing is drawn until the next resize.
    if (drawingCanvas.hasBitmap())
      drawingCanvas.drawTo(canvas, 0, 0, paint);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    drawingCanvas.release();
  }

  /**
   * Compares the calling thread with the main looper's thread and throws IllegalStateException
   * otherwise.
   */
  private void assertMainThread() {
    if (!Intrinsics.areEqual(Looper.getMainLooper().getThread(), Thread.currentThread()))
      throw new IllegalStateException("Must be called from main thread");
  }

  /**
   * A sample in float pixels with its time, used only by the curve math.
   */
  private static final class Point {
    private final float x;
    private final float y;
    private final long timestamp;

    public Point(float x, float y, long timestamp) {
      this.x = x;
      this.y = y;
      this.timestamp = timestamp;
    }

    public final float getX() {
      return x;
    }

    public final float getY() {
      return y;
    }

    private float distanceTo(Point other) {
      return (float) Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y));
    }

    /**
     * Pixels per time unit from other to this; equal times give -1 so callers can tell no time
     * passed, e.g. 10 px over 5 ms gives 2.
     */
    public final float speedTo(Point other) {
      final long timeDiff = timestamp - other.timestamp;
      return 0L == timeDiff ? -1f : distanceTo(other) / timeDiff;
    }

    public final Point midpoint(Point other, long timestamp) {
      return new Point(.5f * x + .5f * other.x, .5f * y + .5f * other.y, timestamp);
    }

    /**
     * The point one third of the way from this to other, e.g. (0,0) toward (3,6) gives (1,2).
     */
    public final Point controlToward(Point other, long timestamp) {
      return new Point(2 / 3f * x + 1 / 3f * other.x, 2 / 3f * y + 1 / 3f * other.y, timestamp);
    }

    /**
     * The point two thirds of the way from this to other, e.g. (0,0) toward (3,6) gives (2,4).
     */
    public final Point controlFrom(Point other, long timestamp) {
      return new Point(1 / 3f * x + 2 / 3f * other.x, 1 / 3f * y + 2 / 3f * other.y, timestamp);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Point)) return false;
      Point point = (Point) o;
      return Float.compare(point.x, x) == 0 &&
        Float.compare(point.y, y) == 0 &&
        timestamp == point.timestamp;
    }

    @Override
    public int hashCode() {
      int result = Float.hashCode(x);
      result = 31 * result + Float.hashCode(y);
      result = 31 * result + Long.hashCode(timestamp);
      return result;
    }

    @Override
    public String toString() {
      return "Point(" +
        "x=" + x +
        ", y=" + y +
        ", timestamp=" + timestamp +
        ')';
    }
  }

  /**
   * Derives the control points of one cubic segment from three consecutive samples; equality and
   * hashing use only those inputs and the timestamp, since every other field is computed from
   * them.
   */
  private static final class BezierCurve {
    private final Point bn;
    private final Point bnMinus1;
    private final Point bnMinus2;
    private final Point startPoint;
    private final Point endPoint;
    private final Point startControl;
    private final Point startNode;
    private final Point endControl;
    private final Point endNode;
    private final Point midControl;
    private final Point midPoint;
    private final float speed;
    private final long timestamp;

    public BezierCurve(Point bn, Point bnMinus1, Point bnMinus2, long timestamp) {
      this.bn = bn;
      this.bnMinus1 = bnMinus1;
      this.bnMinus2 = bnMinus2;
      this.timestamp = timestamp;

      // The second argument starts the segment and the third is its far end; the two controls sit
      // at one and two thirds along that line.
      startPoint = this.bnMinus1;
      endPoint = this.bnMinus2;

      startControl = startPoint.controlToward(endPoint, timestamp);
      endControl = startPoint.controlFrom(endPoint, timestamp);

      startNode = this.bnMinus1;
      endNode = this.bn;

      // midControl lies one third from the second argument toward the first, and the segment ends
      // halfway between endControl and it, so the end is pulled toward the newest sample.
      midControl = startNode.controlToward(endNode, timestamp);
      midPoint = endControl.midpoint(midControl, timestamp);
      speed = this.bn.speedTo(this.bnMinus1);
    }

    public final Point getStartControl() {
      return startControl;
    }

    public final Point getEndControl() {
      return endControl;
    }

    public final Point getMidPoint() {
      return midPoint;
    }

    public final float getSpeed() {
      return speed;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof BezierCurve)) return false;
      BezierCurve that = (BezierCurve) o;
      return timestamp == that.timestamp &&
        Intrinsics.areEqual(bn, that.bn) &&
        Intrinsics.areEqual(bnMinus1, that.bnMinus1) &&
        Intrinsics.areEqual(bnMinus2, that.bnMinus2);
    }

    @Override
    public int hashCode() {
      int result = (bn != null) ? bn.hashCode() : 0;
      result = 31 * result + (bnMinus1 != null ? bnMinus1.hashCode() : 0);
      result = 31 * result + (bnMinus2 != null ? bnMinus2.hashCode() : 0);
      result = 31 * result + Long.hashCode(timestamp);
      return result;
    }

    @Override
    public String toString() {
      return "BezierCurve(" +
        "bn=" + bn +
        ", bnMinus1=" + bnMinus1 +
        ", bnMinus2=" + bnMinus2 +
        ", timestamp=" + timestamp +
        ')';
    }
  }

  /**
   * Owns the offscreen bitmap and its Canvas, and counts how much ink has been laid down since the
   * last clear.
   */
  static final class DrawingCanvas {
    private Bitmap bitmap;
    private Canvas canvas;
    private int inkAmount;

    public int getInkAmount() {
      return inkAmount;
    }

    public int getWidth() {
      return null != bitmap ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
      return null != bitmap ? bitmap.getHeight() : 0;
    }

    public boolean hasBitmap() {
      return null != canvas && null != bitmap && !bitmap.isRecycled();
    }

    public void drawTo(Canvas canvas, float x, float y, Paint paint) {
      if (null != bitmap) canvas.drawBitmap(bitmap, x, y, paint);
    }

    /**
     * The paint's stroke width is set per point and left at the last point's width. Nothing is
     * drawn before a bitmap exists.
     */
    public void drawPoints(List<DrawPoint> points, Paint paint) {
      final Canvas canvas = this.canvas;

      if (null == canvas)
        return;

      // Draws each point while summing the pixel distance between consecutive points.
      final Sequence<Integer> distances = SequencesKt.zipWithNext(SequencesKt.map(CollectionsKt.asSequence(points), point -> {
        paint.setStrokeWidth(point.getStroke());
        canvas.drawPoint(point.getX(), point.getY(), paint);
        return point;
      }), (DrawingCanvas.DrawPoint first, DrawingCanvas.DrawPoint second) -> pixelDistance(first, second));
      // The map is lazy, so the points are only drawn as this loop pulls distances; without it
      // nothing would be painted. Ink grows by the sum of floored distances between neighbouring
      // points.
      int total = 0;
      for (Iterator<Integer> iterator = distances.iterator(); iterator.hasNext();)
        total += iterator.next();
      this.inkAmount += total;
    }

    /**
     * A missing bitmap or a changed size reallocates; an unchanged size only erases the pixels.
     */
    public void resize(int width, int height) {
      if (null == bitmap || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        final Bitmap bitmap = this.bitmap;
        if (null != bitmap)
          bitmap.recycle();

        this.bitmap = null;
        this.canvas = null;

        // ARGB_8888 keeps an alpha channel, so erased areas stay transparent over the view's
        // background.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (this.bitmap == null)
          throw new IllegalStateException();

        canvas = new Canvas(this.bitmap);
      } else if (bitmap.getWidth() == width && bitmap.getHeight() == height)
        clearBitmap(bitmap);
    }

    /**
     * Keeps the bitmap and only erases it, so no reallocation is needed before the next stroke.
     */
    public void clear() {
      this.inkAmount = 0;
      final Bitmap bitmap = this.bitmap;
      if (null != bitmap)
        clearBitmap(bitmap);
    }

    /**
     * Drops both references so hasBitmap() and drawPoints() treat the view as having no surface.
     */
    public void release() {
      final Bitmap bitmap = this.bitmap;
      if (null != bitmap)
        bitmap.recycle();
      this.bitmap = null;
      this.canvas = null;
    }

    private void clearBitmap(Bitmap bitmap) {
      bitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Floors each coordinate and truncates the result, e.g. (0.5,0.5) to (3.9,4.2) floors to (0,0)
     * and (3,4), giving 5.
     */
    private int pixelDistance(DrawingCanvas.DrawPoint a, DrawingCanvas.DrawPoint b) {
      final double ax = Math.floor(a.getX());
      final double bx = Math.floor(b.getX());

      return (int) Math.hypot(Math.abs(Math.floor(a.getY()) - Math.floor(b.getY())), Math.abs(ax - bx));
    }

    public static final class DrawPoint {
      private final float x;
      private final float y;
      private final float stroke;

      public DrawPoint(float x, float y, float stroke) {
        this.x = x;
        this.y = y;
        this.stroke = stroke;
      }

      public final float getStroke() {
        return stroke;
      }

      public final float getX() {
        return x;
      }

      public final float getY() {
        return y;
      }
    }
  }

  /**
   * Holds the last two samples, the start point of the next segment and the last widths, so each
   * segment joins the previous one in position and thickness. Call startStroke, then extendStroke
   * per sample, then reset.
   */
  static final class StrokeRenderer {
    private Point lastPoint;
    private Point prevPoint;
    private Point lastControl;
    private float lineWidth;
    private float prevWidth;

    public StrokeRenderer() {
      this.lineWidth = DEFAULT_STROKE_WIDTH;
      this.prevWidth = DEFAULT_STROKE_WIDTH;
    }

    /**
     * prevPoint stays null, so the first extendStroke only shifts the samples and the first
     * segment is drawn on the second move.
     */
    public final void startStroke(float x, float y, long timestamp) {
      this.lastControl = lastPoint = new Point(x, y, timestamp);
    }

    public final void extendStroke(float x, float y, long timestamp, DrawingCanvas canvas, Paint paint) {
      final Point bn = new Point(x, y, timestamp);
      final Point bnMinus1 = prevPoint;
      final Point bnMinus2 = lastPoint;
      final Point lastControl = this.lastControl;
      // Until three samples and a start point exist, only the sample history below advances.
      if (null != bnMinus1 && null != bnMinus2 && null != lastControl) {
        final BezierCurve curve = new BezierCurve(bn, bnMinus2, bnMinus1, System.currentTimeMillis());
        // Speed from the sample two steps back. The raw width averages it with the last value,
        // e.g. speed 1 and lineWidth 3 give 2.
        final float speed = bn.speedTo(bnMinus1);
        // A negative speed means no time passed; the previous value is used instead.
        final float strokeWidth = (float) ((speed >= 0 ? speed : lineWidth) * .5 + lineWidth * .5);
        // The bitmap's area picks the size class that maps the raw value to a clamped width.
        final float width = CanvasSize.Companion.from(canvas.getWidth(), canvas.getHeight()).strokeWidthFor(strokeWidth);
        final float differentialWidth = width - prevWidth;
        // Faster segments get more dots so gaps don't open: speed 0.5 gives 20, so 21 dots at t =
        // 0, 0.05 ... 1; speed 3 gives 120. A no-time speed of -1 counts as 2, giving 40.
        final float lenEstimate = Math.max(1f, Math.abs(2 * curve.getSpeed())) * 5 * 4;
        final float p0X = lastControl.getX();
        final float p0Y = lastControl.getY();
        final float p1X = curve.getStartControl().getX();
        final float p1Y = curve.getStartControl().getY();
        final float p2X = curve.getEndControl().getX();
        final float p2Y = curve.getEndControl().getY();
        final float p3X = curve.getMidPoint().getX();
        final float p3Y = curve.getMidPoint().getY();
        final Ref.FloatRef xPrime = new Ref.FloatRef();
        final Ref.FloatRef yPrime = new Ref.FloatRef();
        // Samples a cubic Bézier from lastControl through startControl and endControl to midPoint
        // using the Bernstein weights (1-t)³, 3(1-t)²t, 3(1-t)t² and t³.
        canvas.drawPoints(SequencesKt.toList(SequencesKt.map(CollectionsKt.asSequence(new IntRange(0, (int) lenEstimate)), i -> {
          final float t = i / lenEstimate;
          final float tSquared = t * t;
          final float tCubed = tSquared * t;
          final float oneMinusTSequared = (1 - t) * (1 - t);
          final float oneMinusTCubed = oneMinusTSequared * (1 - t);
          // For width 4 and prevWidth 3, the point width runs from 3 at t=0 to 4 at t=1.
          final float curveWidth = prevWidth + differentialWidth * tCubed;
          xPrime.element = oneMinusTCubed * p0X;
          xPrime.element = xPrime.element + oneMinusTSequared * 3f * t * p1X;
          xPrime.element = xPrime.element + (1 - t) * 3 * tSquared * p2X;
          xPrime.element = xPrime.element + t * tSquared * p3X;
          yPrime.element = oneMinusTCubed * p0Y;
          yPrime.element = yPrime.element + oneMinusTSequared * 3f * t * p1Y;
          yPrime.element = yPrime.element + (1 - t) * 3 * tSquared * p2Y;
          yPrime.element = yPrime.element + t * tSquared * p3Y;
          return new DrawingCanvas.DrawPoint(xPrime.element, yPrime.element, curveWidth);
        })), paint);
        // The next segment starts at this midpoint and width, so joins line up; lineWidth keeps
        // the raw value, not the clamped one.
        this.prevWidth = width;
        this.lineWidth = strokeWidth;
        this.lastControl = curve.getMidPoint();
      }

      // Shifts history: the old latest sample becomes the one before, the new one the latest.
      this.prevPoint = bnMinus2;
      this.lastPoint = bn;
    }

    /**
     * Called on finger up so the next stroke doesn't connect to this one; 3 matches
     * DEFAULT_STROKE_WIDTH.
     */
    public final void reset() {
      this.lastControl = this.prevPoint = this.lastPoint = null;
      this.lineWidth = 3f;
      this.prevWidth = 3f;
    }
  }

  public interface OnContentChangedListener {
    void onChanged(boolean isNowEmpty);
  }

  /**
   * Size classes ordered by rising area threshold; each gives a speed scale and the largest and
   * smallest widths.
   */
  private enum CanvasSize {
    Small(.1f, 4, 1, 0),
    Medium(.2f, 5, 2, 10000 * 9.5f),
    Large(1.3f, 8, 2, 25000 * 10),
    Xlarge(2.8f, 11, 3, 60000 * 10);

    public static final Companion Companion = new Companion();

    private final float scale;
    private final float maxWidth;
    private final float minWidth;
    private final float areaThreshold;

    /**
     * Zero speed gives the largest width; otherwise the formula reduces to 2·sqrt(8/ratio) −
     * (ratio/5)⁹, shrinking as speed rises.
     */
    public final float strokeWidthFor(float speed) {
      float width;
      if (speed == 0f) {
        width = maxWidth;
      } else {
        final double ratio = speed / scale;
        width = (float) (Math.sqrt(8 * ratio / Math.pow(ratio, 2)) * 2 - Math.pow(ratio / 5.0F, 9));
      }
      // E.g. Medium with speed 0.4: ratio 2, width 4 − 0.0003 ≈ 4.0, inside [2, 5]; speed 2: ratio
      // 10, width 1.79 − 512, clamped to 2.
      return Math.max(Math.min(width, maxWidth), minWidth);
    }

    CanvasSize(float scale, float maxRadius, float minRadius, float area) {
      this.scale = scale;
      this.maxWidth = maxRadius;
      this.minWidth = minRadius;
      this.areaThreshold = area;
    }

    public static final class Companion {
      // Picks the last size whose area threshold the given area exceeds, or the first size.
      public final CanvasSize from(int sizeX, int sizeY) {
        final CanvasSize[] sizes = CanvasSize.values();
        if (sizes.length == 0)
          throw new UnsupportedOperationException("Empty array can't be reduced.");
        CanvasSize size = sizes[0];
        final int lastIndex = ArraysKt.getLastIndex(sizes);
        // With rising thresholds the largest exceeded one wins, e.g. 1080×1920 = 2,073,600 picks
        // Xlarge; 300×300 = 90,000 is below 95,000 and stays Small.
        for (int index = 1; index <= lastIndex; index++) {
          final CanvasSize candidate = sizes[index];
          if (sizeX * sizeY > candidate.areaThreshold)
            size = candidate;
        }
        return size;
      }

      private Companion() {
      }
    }
  }

  /**
   * A list that runs a callback after an add or clear changes its size.
   */
  private static final class ChangeNotifyingList<T> {
    private final Function0<Unit> onChanged;
    private final List<T> items;

    public ChangeNotifyingList(Function0<Unit> onChanged) {
      this.onChanged = onChanged;
      this.items = new ArrayList<>();
    }

    /**
     * An add always grows the list, so it always notifies.
     */
    public final void add(T item) {
      final int size = items.size();
      items.add(item);
      if (size != items.size()) {
        onChanged.invoke();
      }
    }

    /**
     * Clearing an already empty list does not notify.
     */
    public final void clear() {
      final int size = items.size();
      items.clear();
      if (size != items.size()) {
        onChanged.invoke();
      }
    }

    /**
     * Returns a copy, so later changes to the list don't reach a Signature built from it.
     */
    public final List<T> snapshot() {
      return CollectionsKt.toList(items);
    }
  }
}
