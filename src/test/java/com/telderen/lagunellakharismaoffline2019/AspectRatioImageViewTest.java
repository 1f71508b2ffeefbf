package com.telderen.lagunellakharismaoffline2019;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** An inflated view ({@code adjust} and further attr/value pairs, null leaves it out) with a 600x300 image. */
    private ImageView view(String adjust, String... more) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (adjust != null) b.addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) b.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        ImageView v = new AspectRatioImageView(ctx, b.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(600);
        d.setIntrinsicHeight(300);
        v.setImageDrawable(d);
        return v;
    }

    private static void assertMeasure(ImageView v, int wSpec, int hSpec, int w, int h) {
        v.measure(wSpec, hSpec);
        assertEquals(w + "x" + h, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void adjustFlagsSizeTheViewFromTheImageRatio() {
        int w300 = makeMeasureSpec(300, AT_MOST), h200 = makeMeasureSpec(200, AT_MOST);
        // Both: fits 600x300 into 300x200 at the tighter scale 0.5; padding is added back.
        assertMeasure(view("width|height"), w300, h200, 300, 150);
        ImageView padded = view("width|height");
        padded.setPadding(10, 10, 10, 10);
        assertMeasure(padded, makeMeasureSpec(320, AT_MOST), makeMeasureSpec(320, AT_MOST), 320, 170);
        // Width only: height follows the width spec; height only: width follows the height spec.
        assertMeasure(view("width"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(500, AT_MOST), 300, 150);
        assertMeasure(view("height"), makeMeasureSpec(500, AT_MOST), makeMeasureSpec(200, EXACTLY), 400, 200);
        // An unspecified spec of size 0 (a scrolling parent) limits nothing: the image's own size does.
        int free = makeMeasureSpec(0, UNSPECIFIED);
        assertMeasure(view("width|height"), w300, free, 300, 150);
        assertMeasure(view("width"), free, makeMeasureSpec(500, AT_MOST), 600, 300);
        // No flag, or no drawable: measured as a plain ImageView (600x300 clipped to 300x200).
        assertMeasure(view(null), w300, h200, 300, 200);
        ImageView empty = view("width|height");
        empty.setImageDrawable(null);
        assertMeasure(empty, w300, h200, 0, 0);
    }

    @Test
    public void parentViewIdWithRatiosNarrowsTheLimits() {
        String id = String.valueOf(R.attr.parentViewId), wr = String.valueOf(R.attr.widthRatio);
        String hr = String.valueOf(R.attr.heightRatio);
        FrameLayout outer = new FrameLayout(ctx), inner = new FrameLayout(ctx);
        outer.setId(R.id.music_controls);
        outer.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        outer.addView(inner);
        ImageView v = view("width|height", id, "@id/music_controls", wr, "0.25", hr, "0.5");
        v.setPadding(10, 10, 10, 10);
        inner.addView(v);
        // Limits min(780, 1000*0.25-20) x min(580, 400*0.5-20) = 230x180: scale 230/600 gives 230x115.
        int w800 = makeMeasureSpec(800, AT_MOST), h600 = makeMeasureSpec(600, AT_MOST);
        assertMeasure(v, w800, h600, 250, 135);
        // Without an explicit layout size the ancestor's measured size is used.
        outer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        outer.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(400, EXACTLY));
        assertMeasure(v, w800, h600, 250, 135);
        // Both ratios 1: the ancestor is not consulted.
        ImageView free = view("width|height", id, "@id/music_controls");
        inner.removeAllViews();
        inner.addView(free);
        assertMeasure(free, makeMeasureSpec(900, AT_MOST), h600, 900, 450);
    }
}
