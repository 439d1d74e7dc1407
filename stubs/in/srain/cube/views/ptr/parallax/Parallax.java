// Stand-in for the parallax header interface of a pull-to-refresh library build that no registry
// serves (ultra-ptr 1.0.11 lacks it): the members that BookShelfParallax implements.
package in.srain.cube.views.ptr.parallax;

import android.view.View;

public interface Parallax {

    /** Top of the header in its parent, less the height that starts hidden above it. */
    int getLayoutTop();

    void setOffsetY(int offsetY);

    int getOffsetY();

    void setParallaxMultiplier(float multiplier);

    float getParallaxMultiplier();

    View getView();
}
