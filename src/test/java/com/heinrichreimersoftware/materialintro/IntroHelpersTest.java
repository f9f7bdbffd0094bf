/*
 * Robolectric tests that drive helpers of the intro library through plain framework views, reading
 * results back through view state and shadows. The assertions check the long-press toast text,
 * whether repeated calls return the same interpolator, and which view in a small tree receives a
 * parallax offset. ParallaxView exists only to record the offset handed to it.
 */
package com.heinrichreimersoftware.materialintro;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Implements the parallax interface and keeps the last offset passed to a, so a test can see
     * which view was reached.
     */
    static class ParallaxView extends View implements com.heinrichreimersoftware.materialintro.view.a.b {
        float offset;

        ParallaxView(android.content.Context context) {
            super(context);
        }

        @Override
        public void a(float offset) {
            this.offset = offset;
        }
    }

    @Test
    public void longPressShowsTheHintOnlyWhenThereIsOne() {
        View button = new View(context);
        new FrameLayout(context).addView(button);
        com.heinrichreimersoftware.materialintro.d.b.a(button);
        // performLongClick returns true only when a listener handled the press, so this needs
        // false while no content description is set.
        assertFalse("no description", button.performLongClick());
        button.setContentDescription("Next slide");
        assertTrue(button.performLongClick());
        assertEquals("Next slide", ShadowToast.getTextOfLatestToast());
        // The assert below expects the mi_back string resource to read Back.
        com.heinrichreimersoftware.materialintro.d.b.a(button, R.string.mi_back);
        button.performLongClick();
        assertEquals("Back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakeAndInterpolator() {
        View view = new View(context);
        com.heinrichreimersoftware.materialintro.d.a.a(context, view);
        assertNotNull(view.getAnimation());
        Interpolator interpolator = com.heinrichreimersoftware.materialintro.d.a.a(context);
        // assertSame needs the very same object from both calls, not merely an equal curve.
        assertSame(interpolator, com.heinrichreimersoftware.materialintro.d.a.a(context));
        // 0.775 is the fast-out-slow-in curve (control points 0.4, 0 and 0.2, 1) at x = 0.5: x
        // reaches 0.5 near t = 0.693, where y = 3·0.307·0.693² + 0.693³ ≈ 0.775.
        assertEquals(0.775f, interpolator.getInterpolation(0.5f), 0.01f);
    }

    @Test
    public void parallaxFragmentForwardsItsOffsetToTheFirstParallaxView() {
        FrameLayout root = new FrameLayout(context);
        FrameLayout inner = new FrameLayout(context);
        ParallaxView deep = new ParallaxView(context);
        ParallaxView shallow = new ParallaxView(context);
        inner.addView(deep);
        root.addView(inner);
        root.addView(shallow);
        com.heinrichreimersoftware.materialintro.view.a.a fragment = new com.heinrichreimersoftware.materialintro.view.a.a();
        fragment.a(0.3f);
        fragment.a(root, null);
        fragment.a(0.5f);
        // deep comes first in child order, inside inner, yet only shallow, a direct child of root,
        // may get 0.5; a depth-first walk would have reached deep first.
        assertEquals(0.5f, shallow.offset, 0f);
        assertEquals(0f, deep.offset, 0f);
    }
}
