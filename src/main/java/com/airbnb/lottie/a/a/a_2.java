/*
 * Base class for animated strokes that configures one stroke Paint and draws groups of paths with
 * it. The constructor sets the fixed cap, join and miter and creates animations for opacity, width
 * and an optional dash pattern and offset. It adds each animation to the layer and listens to it,
 * so any change calls a(), which invalidates the drawable. a(List, List) must run before drawing:
 * it splits the following path contents into groups, each optionally tied to an individually
 * trimming entry. Drawing sets alpha, width, dashes and color filter on the shared paint each
 * frame, then strokes each group either whole or trimmed by length.
 */
package com.airbnb.lottie.a.a;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 implements e_2, k, com.airbnb.lottie.a.b.a_2.a_3 {

    private final PathMeasure c = new PathMeasure();
    /**
     * d and e are scratch paths reset or overwritten before each use, so nothing carries over
     * between groups or frames.
     */
    private final Path d = new Path();
    private final Path e = new Path();
    private final RectF f = new RectF();
    /**
     * Filled only by a(List, List); while it is empty, drawing strokes nothing and the bounds stay
     * empty.
     */
    private final List<a_3> h_3 = new ArrayList<>();
    final Paint b = new com.airbnb.lottie.a.a_2(Paint.ANTI_ALIAS_FLAG);
    private final com.airbnb.lottie.f_2 g_3;
    protected final com.airbnb.lottie.c.c.a_2 a;

    private final com.airbnb.lottie.a.b.a_2<?, Integer> k_2;
    private final com.airbnb.lottie.a.b.a_2<?, Float> j;
    private final com.airbnb.lottie.a.b.a_2<?, Float> m;
    private final List<com.airbnb.lottie.a.b.a_2<?, Float>> l;

    /**
     * One slot per dash entry, rewritten on every draw and handed to DashPathEffect.
     */
    private final float[] i;

    /**
     * Color filter animation, null until a callback is set for k.C.
     */
    private com.airbnb.lottie.a.b.a_2<ColorFilter, ColorFilter> n;

    /**
     * offset may be null, in which case the dash phase is 0. Every animation is added to the layer
     * and given this as listener; the loop bounds use dashPattern.size(), which equals l.size().
     */
    a_2(com.airbnb.lottie.f_2 drawable, com.airbnb.lottie.c.c.a_2 layer, Paint.Cap cap, Paint.Join join, float miterLimit,
        com.airbnb.lottie.c.a.d_2 opacity,
        com.airbnb.lottie.c.a.b_2 width, List<com.airbnb.lottie.c.a.b_2> dashPattern, com.airbnb.lottie.c.a.b_2 offset) {
        this.g_3 = drawable;
        this.a = layer;
        b.setStyle(Paint.Style.STROKE);
        b.setStrokeCap(cap);
        b.setStrokeJoin(join);
        b.setStrokeMiter(miterLimit);

        k_2 = opacity.a();
        j = width.a();

        if (offset == null) {
            m = null;
        } else {
            m = offset.a();
        }
        l = new ArrayList<>(dashPattern.size());
        this.i = new float[dashPattern.size()];
        for (int i = 0; i < dashPattern.size(); i++) {
            l.add(dashPattern.get(i).a());
        }

        layer.a(k_2);
        layer.a(j);
        for (int i = 0; i < l.size(); i++) {
            layer.a(l.get(i));
        }
        if (m != null) {
            layer.a(m);
        }

        k_2.a(this);
        j.a(this);
        for (int i = 0; i < dashPattern.size(); i++) {
            l.get(i).a(this);
        }
        if (m != null) {
            m.a(this);
        }
    }

    @Override
    public void a() {
        g_3.invalidateSelf();
    }

    /**
     * Because the loop runs down to index 0 without stopping, trimPathBefore ends as the matching
     * entry with the lowest index.
     */
    @Override
    public void a(List<c_2> contentsBefore, List<c_2> contentsAfter) {
        // the last individually trimming path before this content applies to groups without their own trim path
        s trimPathBefore = null;
        for (int i = contentsBefore.size() - 1; i >= 0; i--) {
            c_2 content = contentsBefore.get(i);
            if (content instanceof s) {
                s trimPath = (s) content;
                if (trimPath.c() == com.airbnb.lottie.c.b.q.a_2.INDIVIDUALLY) {
                    trimPathBefore = trimPath;
                }
            }
        }
        if (trimPathBefore != null) {
            trimPathBefore.a(this);
        }
        a_3 currentPathGroup = null;
        // The list is walked from its end. Each individually trimming entry closes the current
        // group and starts a new one, and paths join the open group. Example: contentsAfter [P1,
        // T, P2] gives P2 a group keyed by trimPathBefore, then P1 joins T's group, so h_3 = [{P2,
        // before}, {P1, T}].
        for (int i = contentsAfter.size() - 1; i >= 0; i--) {
            c_2 content = contentsAfter.get(i);
            if (content instanceof s && ((s) content).c() == com.airbnb.lottie.c.b.q.a_2.INDIVIDUALLY) {
                if (currentPathGroup != null) {
                    h_3.add(currentPathGroup);
                }
                currentPathGroup = new a_3((s) content);
                ((s) content).a(this);
            } else if (content instanceof m_2) {
                if (currentPathGroup == null) {
                    currentPathGroup = new a_3(trimPathBefore);
                }
                currentPathGroup.a.add((m_2) content);
            }
        }
        if (currentPathGroup != null) {
            h_3.add(currentPathGroup);
        }
    }

    @Override
    public void a(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        com.airbnb.lottie.c_2.a("");
        if (com.airbnb.lottie.f.h.b(parentMatrix)) {
            com.airbnb.lottie.c_2.b("");
            return;
        }
        // Opacity is a 0-100 percentage scaled by the parent alpha. Example: parentAlpha 255 and
        // opacity 50 give 127.5, truncated to 127 and then clamped to 0..255.
        int alpha = (int) ((((parentAlpha / 255f) * ((com.airbnb.lottie.a.b.e_2) k_2).i()) / 100f) * 255);
        b.setAlpha(com.airbnb.lottie.f.g.a(alpha, 0, 255));
        // The animated width is multiplied by the scale value taken from the parent matrix, and a
        // width of 0 or less skips drawing.
        b.setStrokeWidth(((com.airbnb.lottie.a.b.c_2) j).i() * com.airbnb.lottie.f.h.a(parentMatrix));

        if (b.getStrokeWidth() <= 0) {
            com.airbnb.lottie.c_2.b("");
            return;
        }

        a(parentMatrix);
        if (n != null) {
            b.setColorFilter(n.g());
        }

        for (int i = 0; i < h_3.size(); i++) {
            a_3 pathGroup = h_3.get(i);

            // Trimmed groups go through the length-based routine; other groups are merged into d
            // in reverse list order and stroked with one drawPath.
            if (pathGroup.b != null) {
                a(canvas, pathGroup, parentMatrix);
            } else {
                com.airbnb.lottie.c_2.a("");
                d.reset();
                for (int j = pathGroup.a.size() - 1; j >= 0; j--) {
                    d.addPath(pathGroup.a.get(j).e(), parentMatrix);
                }
                com.airbnb.lottie.c_2.b("");
                com.airbnb.lottie.c_2.a("");

                canvas.drawPath(d, b);
                com.airbnb.lottie.c_2.b("");
            }
        }
        com.airbnb.lottie.c_2.b("");
    }

    /**
     * Offset is in degrees of a full turn and start and end are percentages of the summed length
     * of all contours. Example: total 200, start 25, end 75, offset 90 gives offset 50, start 100,
     * end 200. Each path is then placed at currentLength along that span and drawn whole, skipped,
     * or passed to f.h.a with fractional start and end values.
     */
    private void a(Canvas canvas, a_3 pathGroup, Matrix parentMatrix) {
        com.airbnb.lottie.c_2.a("");
        if (pathGroup.b == null) {
            com.airbnb.lottie.c_2.b("");
            return;
        }

        d.reset();
        for (int i = pathGroup.a.size() - 1; i >= 0; i--) {
            d.addPath(pathGroup.a.get(i).e(), parentMatrix);
        }

        c.setPath(d, false);
        float totalLength = c.getLength();
        // setPath measures only the first contour, so the remaining contours are added one by one.
        while (c.nextContour()) {
            totalLength += c.getLength();
        }
        float offsetLength = (Float) pathGroup.b.f().g() * totalLength / 360f;
        float startLength = (Float) pathGroup.b.d().g() * totalLength / 100f + offsetLength;
        float endLength = (Float) pathGroup.b.e().g() * totalLength / 100f + offsetLength;

        float currentLength = 0;
        for (int i = pathGroup.a.size() - 1; i >= 0; i--) {
            e.set(pathGroup.a.get(i).e());
            e.transform(parentMatrix);
            c.setPath(e, false);
            float length = c.getLength();
            // Handles an end past the total length by wrapping: the part from 0 to endLength -
            // totalLength is drawn at the start of the run.
            if (endLength > totalLength && endLength - totalLength < currentLength + length &&
                    currentLength < endLength - totalLength) {
                float startValue = (startLength > totalLength ? startLength - totalLength : 0) / length;
                float endValue = Math.min((endLength - totalLength) / length, 1f);
                com.airbnb.lottie.f.h.a(e, startValue, endValue, 0f);
                canvas.drawPath(e, b);
            } else if (currentLength + length < startLength || currentLength > endLength) {
                // Do nothing
            } else if (currentLength + length <= endLength && startLength < currentLength) {
                canvas.drawPath(e, b);
            } else {
                // Partial overlap. Example: currentLength 50, length 100, start 100, end 200 gives
                // startValue 0.5 and endValue 1.
                float startValue = startLength < currentLength ? 0f : (startLength - currentLength) / length;
                float endValue = endLength > currentLength + length ? 1f : (endLength - currentLength) / length;
                com.airbnb.lottie.f.h.a(e, startValue, endValue, 0f);
                canvas.drawPath(e, b);
            }
            currentLength += length;
        }
        com.airbnb.lottie.c_2.b("");
    }

    /**
     * Paths are merged in list order and the bounds grow by half the animated width (not
     * multiplied by the matrix scale) plus 1 on each side. Example: 0..10 with width 4 becomes
     * -3..13.
     */
    @Override
    public void a(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        com.airbnb.lottie.c_2.a("");
        d.reset();
        for (int i = 0; i < h_3.size(); i++) {
            a_3 pathGroup = h_3.get(i);
            for (int j = 0; j < pathGroup.a.size(); j++) {
                d.addPath(pathGroup.a.get(j).e(), parentMatrix);
            }
        }
        d.computeBounds(f, false);

        float width = ((com.airbnb.lottie.a.b.c_2) j).i();
        f.set(f.left - width / 2f, f.top - width / 2f, f.right + width / 2f, f.bottom + width / 2f);
        outBounds.set(f);
        outBounds.set(outBounds.left - 1, outBounds.top - 1, outBounds.right + 1, outBounds.bottom + 1);
        com.airbnb.lottie.c_2.b("");
    }

    /**
     * With no dash entries the paint's path effect is left untouched. Otherwise each entry is
     * clamped and scaled. Example: [0, 0] at scale 2 becomes [2, 0.2]. The offset is scaled the
     * same way, and a new effect is made each draw.
     */
    private void a(Matrix parentMatrix) {
        com.airbnb.lottie.c_2.a("");
        if (l.isEmpty()) {
            com.airbnb.lottie.c_2.b("");
            return;
        }

        float scale = com.airbnb.lottie.f.h.a(parentMatrix);

        for (int index = 0; index < l.size(); index++) {
            this.i[index] = l.get(index).g();
            // dashes are at least 1 and gaps at least 0.1 before scaling
            if (index % 2 == 0) {
                this.i[index] = Math.max(this.i[index], 1f);
            } else {
                this.i[index] = Math.max(this.i[index], 0.1f);
            }
            this.i[index] *= scale;
        }
        final float offset = m == null ? 0f : m.g() * scale;
        b.setPathEffect(new DashPathEffect(this.i, offset));
        com.airbnb.lottie.c_2.b("");
    }

    @Override
    public void a(com.airbnb.lottie.c.e_2 keyPath, int depth, List<com.airbnb.lottie.c.e_2> accumulator,
                  com.airbnb.lottie.c.e_2 currentPartialKeyPath) {
        com.airbnb.lottie.f.g.a(keyPath, depth, accumulator, currentPartialKeyPath, this);
    }

    /**
     * k.d and k.o hand the callback to the opacity and width animations. k.C removes any previous
     * filter animation from the layer, then clears it when the callback is null, or wraps the
     * callback in a new listened-to animation added to the layer.
     */
    @Override
    public <T> void a(T property, com.airbnb.lottie.g.c_2<T> callback) {
        if (property == com.airbnb.lottie.k.d) {
            k_2.a((com.airbnb.lottie.g.c_2<Integer>) callback);
        } else if (property == com.airbnb.lottie.k.o) {
            j.a((com.airbnb.lottie.g.c_2<Float>) callback);
        } else if (property == com.airbnb.lottie.k.C) {
            if (n != null) {
                a.b(n);
            }

            if (callback == null) {
                n = null;
            } else {
                n = new com.airbnb.lottie.a.b.p<>((com.airbnb.lottie.g.c_2<ColorFilter>) callback);
                n.a(this);
                a.a(n);
            }
        }
    }

    /**
     * A group of paths, with b the trimming entry applied to them; when b is null the group is
     * stroked untrimmed.
     */
    private static final class a_3 {
        private final List<m_2> a = new ArrayList<>();
        private final s b;

        private a_3(s b) {
            this.b = b;
        }
    }
}
