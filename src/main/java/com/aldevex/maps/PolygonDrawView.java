package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user trace closed shapes with a finger over a map. Each finished shape is kept twice,
 * as a Path for drawing and as a point list for callers, and both lists share the same index.
 */
public class PolygonDrawView extends View
{

    /**
     * Called once per finished stroke that has at least two recorded points.
     */
    public interface OnPolygonDrawnListener
    {

        /**
         * Indicates that a polygon has been drawn.
         *
         * @param points the points of the drawn polygon
         */
        public void onPolygonDrawn(List<Point> points);

    }

    /**
     * The touch point X the user last touched to.
     */
    private float lastX;

    /**
     * The touch point Y the user last touched to.
     */
    private float lastY;

    /**
     * Listener to get notified when a polygon is done.
     */
    private OnPolygonDrawnListener listener;

    /**
     * Paint for stroking the active drawing path. See {@link #drawPath}.
     */
    private Paint drawStrokePaint;

    /**
     * Paint for stroking the finished polygons. See {@link #polygonPaths}.
     */
    private Paint polygonStrokePaint;

    /**
     * Paint for filling the finished polygons. See {@link #polygonPaths}.
     */
    private Paint polygonFillPaint;

    /**
     * The path of the active drawing. Only set
     * when a polygon is active (while the user's finger is down on the View).
     */
    private final Path drawPath = new Path();

    /**
     * Collect the touch points for the active drawing path. Only set
     * when a polygon is active (while the user's finger is down on the View).
     */
    private final List<Point> drawPoints = new ArrayList<Point>();

    /**
     * The finished polygon paths. This is used to persist the paths when
     * setAllowMultiplePolygons() is true. The polygon paths are the same
     * as their corresponding polygonPoints below but stored in a different
     * format for rendering.
     */
    private final List<Path> polygonPaths = new ArrayList<Path>(1);

    /**
     * The finished polygon points. This is used to persist the points when
     * setAllowMultiplePolygons() is true.
     */
    private final List<List<Point>> polygonPoints = new ArrayList<List<Point>>(1);

    /**
     * Indicates whether or not multiple polygons are allowed. If false, then every
     * new touch will wipe out the existing drawn polygon and restart a new one.
     */
    private boolean allowMultiplePolygons = false;

    /**
     * Constructor
     */
    public PolygonDrawView(Context context)
    {
        super(context);
        initPaints();
    }

    /**
     * Constructor
     */
    public PolygonDrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    /**
     * Constructor
     */
    public PolygonDrawView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Instantiate and configure the draw and polygon paint objects.
     */
    private void initPaints()
    {
        // Widths are in dp. createStrokePaint turns them into pixels, so 6f becomes 12 px at a
        // density of 2.0.
        this.drawStrokePaint = createStrokePaint(0xC80000FF, 6f);
        this.polygonStrokePaint = createStrokePaint(0x80000099, 2f);
        this.polygonFillPaint = createFillPaint(0x320000FF);
    }

    /**
     * Saves copies of the active path and points when the stroke holds more than one point. The
     * active path and points stay as they are, because onTouchEvent still passes drawPoints to the
     * listener before clearing them.
     */
    private void finishPolygon()
    {
        // close and save the current touch path as a "saved area"
        drawPath.close();

        // only save the path if it's made up of at least two points
        // (to avoid saving a path for what is basically a tap event)
        if (drawPoints.size() > 1)
        {
            // Copies are stored because drawPath and drawPoints are reset and reused for the next
            // stroke.
            polygonPaths.add(new Path(drawPath));
            polygonPoints.add(new ArrayList<Point>(drawPoints));

            // track usage of polygon draw tool
            HsAnalytics.trackCategoryAction("draw tool", "draw on map");
        }
        else
        {
            // this polygon isn't complete, cleanup for the next one
            drawPoints.clear();
            // Only reached for a tap or a very short stroke. onTouchEvent resets these again after
            // notifying the listener, so nothing is reported for it.
            drawPath.reset();
        }
    }

    /**
     * Clear the view, removing any drawings.
     */
    public void clear()
    {
        // Paths and points are cleared together so that index i in both lists keeps referring to
        // the same polygon.
        polygonPaths.clear();
        drawPath.reset();
        polygonPoints.clear();
        drawPoints.clear();
    }

    /**
     * Gets whether multiple polygons are being allowed to be drawn. This defaults to false.
     *
     * @return true if multiple polygons are being allowed to be drawn.
     */
    public boolean getAllowMultiplePolygons()
    {
        return allowMultiplePolygons;
    }

    /**
     * Get the number of polygons that have been fully drawn.
     */
    public int getPolygonCount()
    {
        return polygonPoints.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // iterate all saved polygons and draw them
        for (Path path : polygonPaths)
        {
            // The outline is drawn before the fill, so the fill paint is laid over the stroke.
            canvas.drawPath(path, polygonStrokePaint);
            canvas.drawPath(path, polygonFillPaint);
        }
        // if the active polygon has points (i.e., an active drawing path in process) draw it
        if (!drawPath.isEmpty())
        {
            // The stroke in progress is drawn last so it stays on top of the saved polygons.
            canvas.drawPath(drawPath, drawStrokePaint);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Half of the size change is added to every stored point. For example, going from 1080 to
        // 1920 wide moves each point 420 px to the right. On the first layout oldw and oldh are 0,
        // but the lists are normally still empty then.
        super.onSizeChanged(w, h, oldw, oldh);

        // since the view has now been resized (possibly due to some
        // orientation change), we need to reposition the polygons to
        // the center of the newly resized view
        int diffX = (w - oldw) / 2;
        int diffY = (h - oldh) / 2;

        // iterate every saved polygon
        for (int i = 0; i < polygonPaths.size(); i++)
        {
            // build a new path at the new "center" of this canvas
            Path polygonPath = polygonPaths.get(i);
            List<Point> polygonPoint = polygonPoints.get(i);
            // buildPolygonPath changes the stored Point objects themselves, so each resize adds to
            // the shifts applied before it.
            buildPolygonPath(polygonPath, polygonPoint, diffX, diffY);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // coordinate where touch action happened
        float x = event.getX();
        float y = event.getY();

        // Every gesture is consumed (this method always returns true), so the view receives the
        // MOVE and UP events that follow.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                // wipe existing polygons?
                if (!allowMultiplePolygons)
                {
                    // In single-polygon mode a new touch removes the saved polygons before the new
                    // stroke starts.
                    this.clear();
                }

                startPolygon(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                addPoint(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:

                // The steps must stay in this order. finishPolygon copies the points, the listener
                // receives the live drawPoints list, and only then is that list cleared. A
                // listener that keeps the list must copy it.
                finishPolygon();
                invalidate();
                notifyListener(drawPoints);
                drawPath.reset();
                drawPoints.clear();
                break;

            default:
                // do nothing
        }

        return true;
    }

    /**
     * Sets whether or not to allow multiple polygons to be drawn on this view.
     * If false, then starting to draw a new polygon will remove ALL existing polygons
     * (including just the last drawn one).
     *
     * @param allowMultiplePolygons true if multiple polygons are to allowed to be drawn
     */
    public void setAllowMultiplePolygons(boolean allowMultiplePolygons)
    {
        this.allowMultiplePolygons = allowMultiplePolygons;
    }

    /**
     * Sets the color used to draw but not yet finalized polygons.
     */
    public void setDrawStrokeColor(int color)
    {
        this.drawStrokePaint.setColor(color);
    }

    /**
     * Sets the width (in pixels) used to draw but not yet finalized polygons.
     */
    public void setDrawStrokeWidth(float width)
    {
        this.drawStrokePaint.setStrokeWidth(width);
    }

    /**
     * Sets the OnPolygonDrawnListener listener. It can only be set once.
     */
    public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener)
    {
        // The listener can be set only once. Passing null while none is set leaves it unset, so a
        // later call still succeeds.
        if (null != this.listener)
        {
            throw new IllegalArgumentException("Listener already set");
        }

        this.listener = listener;
    }

    /**
     * Sets the color used to fill the finalized polygons.
     */
    public void setPolygonFillColor(int color)
    {
        this.polygonFillPaint.setColor(color);
    }

    /**
     * Sets the color used to stroke/outline the finalized polygons.
     */
    public void setPolygonStrokeColor(int color)
    {
        this.polygonStrokePaint.setColor(color);
    }

    /**
     * Sets the width (in pixels) used to stroke/outline the finalized polygons.
     */
    public void setPolygonStrokeWidth(float width)
    {
        this.polygonStrokePaint.setStrokeWidth(width);
    }

    /**
     * Starts a new polygon at the given point.
     */
    private void startPolygon(float x, float y)
    {
        // start the polygon collection
        drawPath.reset();
        drawPoints.clear();
        // lastX and lastY seed the threshold check and curve control points in addPoint. The
        // touch-down point itself is not added to drawPoints.
        drawPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Creates a stroke paint object. The width is given in dp.
     */
    protected Paint createStrokePaint(int color, float width)
    {
        // get the width of a dp unit in pixels
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Multiplying by the display density converts dp to pixels, for example 2f at density 3.0
        // gives 6 px.
        float widthPx = width * metrics.density;

        // build the paint object
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps smooth the corners between the short curve segments.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(widthPx);

        return paint;
    }

    /**
     * Creates a fill paint object.
     */
    protected Paint createFillPaint(int color)
    {
        // build the paint object
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    /**
     * Builds a new polygon path object with a new "center" (the point at which the
     * polygon is drawn naturally).
     *
     * @param path   the new path object that will be built with the new center
     * @param points the polygon points
     * @param diffX  the horizontal difference to move the polygon points
     * @param diffY  the vertical difference to move the polygon points
     */
    protected void buildPolygonPath(Path path, List<Point> points, int diffX, int diffY)
    {
        // validate inputs
        if (null == path || null == points)
        {
            // A null path or point list leaves everything unchanged.
            return;
        }

        path.reset();

        // The -1 pair marks that no point has been placed yet, so the first point starts the path
        // with moveTo.
        int lastX = -1;
        int lastY = -1;

        for (Point point : points)
        {
            // since the view has now been resized (possibly due to some
            // orientation change), we need to reposition the polygons to
            // the center of the newly resized view
            point.x += diffX;
            // This shifts the caller's Point objects in place, so the list passed in ends up
            // holding the moved coordinates.
            point.y += diffY;

            // the first point starts the path, the others are joined by curves
            if (lastX < 0 && lastY < 0)
            {
                path.moveTo(point.x, point.y);
            }
            else
            {
                // start a curve facing appropriate direction
                path.quadTo(lastX, lastY, (point.x + lastX) / 2, (point.y + lastY) / 2);
            }

            // update our last coordinates
            lastX = point.x;
            lastY = point.y;
        }

        // close the polygon path
        path.close();
    }

    /**
     * Adds a new point as a smoothed curve to the drawing path and
     * records it in the list of drawn points.
     */
    private void addPoint(float x, float y)
    {
        // see if the touch point is different enough for measure of difference
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // ensure that path has moved enough pixels to warrant the mark
        if (dx >= 4 || dy >= 4)
        {
            // start a curve facing appropriate direction
            drawPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

            // update our last coordinates
            lastX = x;
            lastY = y;

            // record this new point
            drawPoints.add(new Point((int) lastX, (int) lastY));
        }
    }

    /**
     * Signal a finished polygon to the listener.
     */
    private void notifyListener(List<Point> points)
    {
        // Strokes with fewer than two points are not reported, which matches what finishPolygon
        // saves.
        if (null != listener && points.size() > 1)
        {
            listener.onPolygonDrawn(points);
        }
    }
}
