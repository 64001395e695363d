// Stand-in for a part of the host: Robolectric replaces TabHost by a shadow that adds no tab
// indicators and shows every tab's content, and TabSpec by one that keeps the indicator to itself;
// with these shadows the framework's own TabHost and TabSpec run.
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
