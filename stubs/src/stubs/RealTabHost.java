// Stand-in for a part of the host: Robolectric replaces TabHost and its TabSpec by shadows that add
// no tab indicators and show every tab's content; with these shadows the framework's own TabHost runs.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The framework's own TabSpec, which keeps the indicator that addTab asks for.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
