// Stand-in for the tutorial showcase library, which no registry serves. It lays a help layout over
// the activity, on a dimmed background in which each marked view is outlined (a circle or a
// rectangle), and removes it again on dismiss.
package com.easi.libraries.tutorialshowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Help layout inflated by setContentView goes into a dimmed, clickable overlay that is added
 * hidden to the window's decor view. Each addCircle or addRect call on a view from on() records a
 * mark, and onDraw outlines every mark in yellow at that view's position in the window. show()
 * makes the overlay visible, and dismiss() removes it from the decor view.
 */
public class TutoShowcase {
    private final Activity activity;
    private final Overlay overlay;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
        overlay = new Overlay(activity);
    }

    public static TutoShowcase from(Activity activity, boolean needStatusbarCompensation) {
        return new TutoShowcase(activity);
    }

    /** Puts the help layout over the activity, hidden until show(). */
    public TutoShowcase setContentView(int layout) {
        LayoutInflater.from(activity).inflate(layout, overlay, true);
        overlay.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public TutoShowcase withDismissView(int viewId) {
        overlay.findViewById(viewId).setOnClickListener(v -> dismiss());
        return this;
    }

    public ViewActions on(int viewId) {
        return new ViewActions(activity.findViewById(viewId));
    }

    public void show() {
        overlay.setVisibility(View.VISIBLE);
        overlay.invalidate();
    }

    public void dismiss() {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(overlay);
    }

    public class ViewActions {
        private final View view;

        ViewActions(View view) {
            this.view = view;
        }

        public TutoShowcase addCircle() {
            return mark(true);
        }

        public TutoShowcase addRect(int paddingX, int paddingY, OpacityGradient gradient) {
            return mark(false);
        }

        public TutoShowcase addRect(int paddingX, int paddingY, OpacityGradient gradient, int tipViewId, int arrowDrawable,
                                    AnchorType viewAnchor, AnchorType tipAnchor) {
            return mark(false);
        }

        private TutoShowcase mark(boolean circle) {
            if (view != null) overlay.marks.add(new Mark(view, circle));
            return TutoShowcase.this;
        }
    }

    private static class Mark {
        final View view;
        final boolean circle;

        Mark(View view, boolean circle) {
            this.view = view;
            this.circle = circle;
        }
    }

    private static class Overlay extends FrameLayout {
        final List<Mark> marks = new ArrayList<>();
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(Color.argb(190, 0, 0, 0));
            setClickable(true);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(6);
            outline.setColor(Color.YELLOW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int[] origin = new int[2];
            int[] at = new int[2];
            getLocationInWindow(origin);
            for (Mark mark : marks) {
                mark.view.getLocationInWindow(at);
                RectF rect = new RectF(at[0] - origin[0], at[1] - origin[1],
                        at[0] - origin[0] + mark.view.getWidth(), at[1] - origin[1] + mark.view.getHeight());
                if (mark.circle) {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, outline);
                } else {
                    canvas.drawRect(rect, outline);
                }
            }
        }
    }
}
