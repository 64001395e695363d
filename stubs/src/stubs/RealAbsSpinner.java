// Stand-in for a part of the host: Robolectric's shadow of AbsSpinner calls the selection listener
// at once on every setSelection; with this shadow the framework's own AbsSpinner runs, which calls
// it at the next layout and only when the selection changed.
package stubs;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
