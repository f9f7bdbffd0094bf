/*
 * Attaches long-press listeners that show a text hint as a short toast next to the view. One
 * overload uses the view's content description, and the other reads a string resource at press
 * time. Both pass the text to the private b, which places and shows the toast.
 */
package com.heinrichreimersoftware.materialintro.d;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class b {

    public static void a(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                CharSequence contentDescription = view.getContentDescription();

                return b(view, contentDescription);
            }

        });
    }

    public static void a(View view, final int stringRes) {
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                String description = view.getContext().getString(stringRes);

                return b(view, description);
            }

        });
    }

    private static boolean b(View view, CharSequence description) {
        // Returning false for null or empty text leaves the long click unconsumed, so no toast
        // appears.
        if (TextUtils.isEmpty(description)) {
            return false;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        Context context = view.getContext();
        int width = view.getWidth();
        int height = view.getHeight();
        // The toast's x offset counts from the screen's horizontal centre: a view centred at x=300
        // on a 1080px screen gets 300-540=-240.
        int midx = screenPos[0] + width / 2;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // 48dp in pixels, truncated; at density 2.0 this is 96.
        int verticalOffsetDp = (int) (48 * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, description, Toast.LENGTH_SHORT);
        // Too close to the top of the screen: show the hint below the view instead of above it
        boolean showBelow = screenPos[1] < verticalOffsetDp;

        // Vertical offsets count from the top of the visible display frame. Below the view, the
        // toast starts at the view's bottom edge. Above it, the toast starts 48dp higher than the
        // view's top.
        if (showBelow) {
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    midx - screenWidth / 2,
                    screenPos[1] - displayFrame.top + height);
        } else {
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    midx - screenWidth / 2,
                    screenPos[1] - displayFrame.top - verticalOffsetDp);
        }
        cheatSheet.show();
        return true;
    }

}
