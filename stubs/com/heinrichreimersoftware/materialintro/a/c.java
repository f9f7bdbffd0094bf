// Stand-in for the intro-slides library (served by no registry here): the listener that hears when
// moving from a slide is blocked.
package com.heinrichreimersoftware.materialintro.a;

public interface c {
    /**
     * @param position the slide that could not be left
     * @param direction 1 when moving on, -1 when moving back
     */
    void a(int position, int direction);
}
