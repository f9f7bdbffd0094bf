// Stand-in for the intro-slides library (served by no registry here): a simple slide with a title,
// a description, its colours and one button, made by the builder c.a.
package com.heinrichreimersoftware.materialintro.c;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class c implements e {
    private final int title;
    private final int description;
    private final int background;
    private final int backgroundDark;
    private final boolean canGoForward;
    private final boolean canGoBackward;
    private final int buttonLabel;
    private final View.OnClickListener buttonAction;

    private c(a builder) {
        title = builder.title;
        description = builder.description;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        canGoForward = builder.canGoForward;
        canGoBackward = builder.canGoBackward;
        buttonLabel = builder.buttonLabel;
        buttonAction = builder.buttonAction;
    }

    /**
     * In this stub a slide builds its view directly from a Context: a title, a description and an
     * optional button. The library's slides instead supply a Fragment with their own layout
     * through getFragment.
     */
    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(24);
        titleView.setTextColor(Color.WHITE);
        layout.addView(titleView);
        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setGravity(Gravity.CENTER);
        layout.addView(descriptionView);
        if (buttonLabel != 0) {
            Button button = new Button(context);
            button.setText(buttonLabel);
            button.setOnClickListener(buttonAction);
            layout.addView(button);
        }
        return layout;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    @Override
    public boolean canGoForward() {
        return canGoForward;
    }

    @Override
    public boolean canGoBackward() {
        return canGoBackward;
    }

    public static class a {
        private int title;
        private int description;
        private int background;
        private int backgroundDark;
        private boolean canGoForward = true;
        private boolean canGoBackward = true;
        private int buttonLabel;
        private View.OnClickListener buttonAction;

        /** Title string. */
        public a c(int titleRes) {
            title = titleRes;
            return this;
        }

        /** Description string. */
        public a d(int descriptionRes) {
            description = descriptionRes;
            return this;
        }

        /** Background colour. */
        public a a(int colorRes) {
            background = colorRes;
            return this;
        }

        /** Dark background colour, for the navigation bar. */
        public a b(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        public a a(boolean canGoForward) {
            this.canGoForward = canGoForward;
            return this;
        }

        public a b(boolean canGoBackward) {
            this.canGoBackward = canGoBackward;
            return this;
        }

        /** Button label. */
        public a e(int labelRes) {
            buttonLabel = labelRes;
            return this;
        }

        /** Button action. */
        public a a(View.OnClickListener action) {
            buttonAction = action;
            return this;
        }

        /** Builds the slide. */
        public c a() {
            return new c(this);
        }
    }
}
