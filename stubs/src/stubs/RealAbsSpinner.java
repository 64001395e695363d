// Stand-in for a part of the host: Robolectric's spinner shadow calls the selection listener at
// once on every setSelection, even for the row already selected; with this shadow the framework's
// own spinner runs, which tells the listener after layout and only of a changed selection.
package stubs;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
