// Stand-in for the intro-slides library's activity (served by no registry here): shows one slide at
// a time over a navigation bar with back and next buttons, and tells its listeners when moving from a
// slide is blocked.
package com.heinrichreimersoftware.materialintro.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.R;
import com.heinrichreimersoftware.materialintro.c.e;

import java.util.ArrayList;
import java.util.List;

public class a extends Activity {
    private final List<e> slides = new ArrayList<>();
    private final List<c> blockedListeners = new ArrayList<>();
    private int position;
    private FrameLayout content;
    private LinearLayout navigation;
    private Button back;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        back = new Button(this);
        back.setText(R.string.mi_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                move(-1);
            }
        });
        next = new Button(this);
        next.setText(R.string.mi_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                k();
            }
        });
        navigation = new LinearLayout(this);
        navigation.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(navigation);
        setContentView(root);
    }

    /** Full screen. */
    public void c(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Shows the next button. */
    public void d(boolean visible) {
        next.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the back button. */
    public void b(boolean visible) {
        back.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The back button's function: here it always moves one slide back. */
    public void e(int function) {
    }

    /** The next button's function: here it always moves one slide on. */
    public void f(int function) {
    }

    /** Adds a slide at the end. */
    public void a(e slide) {
        slides.add(slide);
        if (slides.size() - 1 == position) {
            show();
        }
    }

    /** Replaces the slide at the index. */
    public void a(int index, e slide) {
        slides.set(index, slide);
        if (index == position) {
            show();
        }
    }

    public e g(int index) {
        return slides.get(index);
    }

    /** The position of the slide shown. */
    public int p() {
        return position;
    }

    /** Moves to the next slide, or finishes after the last. */
    public void k() {
        move(1);
    }

    public void a(c listener) {
        blockedListeners.add(listener);
    }

    private void move(int direction) {
        e slide = slides.get(position);
        if (direction > 0 ? !slide.canGoForward() : !slide.canGoBackward()) {
            for (c listener : blockedListeners) {
                listener.a(position, direction);
            }
        } else if (position + direction == slides.size()) {
            finish();
        } else if (position + direction >= 0) {
            position += direction;
            show();
        }
    }

    @SuppressWarnings("deprecation")
    private void show() {
        e slide = slides.get(position);
        content.removeAllViews();
        content.addView(slide.createView(this));
        content.setBackgroundColor(getResources().getColor(slide.getBackground()));
        navigation.setBackgroundColor(getResources().getColor(slide.getBackgroundDark()));
    }
}
