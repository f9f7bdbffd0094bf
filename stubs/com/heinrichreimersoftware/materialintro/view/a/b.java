// Stand-in for the intro-slides library (served by no registry here): a view that moves with the
// scroll offset of its slide.
package com.heinrichreimersoftware.materialintro.view.a;

public interface b {
    void a(float offset);
}
