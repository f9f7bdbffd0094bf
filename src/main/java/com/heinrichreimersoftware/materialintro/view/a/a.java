/*
 * Sends progress values to the first view in a layout that implements b. a(View, Bundle) searches
 * the given root and keeps the match. a(float) passes progress on, and does nothing before that
 * search or when it found nothing.
 */
package com.heinrichreimersoftware.materialintro.view.a;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.a.d;

import java.util.LinkedList;
import java.util.Queue;

public class a extends d implements b {

    private b parallaxView;

    @Override
    public void a(float progress) {
        if (parallaxView != null) {
            parallaxView.a(progress);
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        parallaxView = b(view);
    }

    /**
     * Breadth-first search: each view is checked before its children, so shallower matches win.
     * Children are queued last to first, so among siblings in one group the last child is found
     * first. Returns null when no view in the tree implements b.
     */
    public b b(View root) {
        Queue<View> views = new LinkedList<>();

        // Add root to queue
        views.add(root);

        while (!views.isEmpty()) {
            View view = views.remove();

            if (view instanceof b) {
                return (b) view;
            } else if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                final int count = group.getChildCount();
                for (int i = count - 1; i >= 0; i--) {
                    views.add(group.getChildAt(i));
                }
            }
        }

        return null;
    }

}
