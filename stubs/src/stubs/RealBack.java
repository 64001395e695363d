// Stand-in for a part of the host: Robolectric's activity shadow ends onBackPressed in its own finish,
// which passes over an activity's finish() (where it lets go of what it holds); Android's back calls
// the activity's finish(). This shadow keeps Robolectric's otherwise.
package stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class RealBack extends ShadowActivity {

    @Implementation
    protected void onBackPressed() {
        realActivity.finish();
    }
}
