// Stand-in for a part of the host: Robolectric replaces TabHost by a shadow that adds no tab
// indicators and shows every tab's content; with this shadow the framework's own TabHost runs, and
// with the nested one its own TabSpec (Robolectric's keeps the indicator to itself).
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
