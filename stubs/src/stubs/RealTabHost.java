// Stand-in for a part of the host: Robolectric replaces TabHost by a shadow that adds no tab
// indicators and shows every tab's content; with this shadow (and the one for its TabSpec, whose
// Robolectric shadow keeps the indicator to itself) the framework's own TabHost runs.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
