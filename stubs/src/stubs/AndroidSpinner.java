// Stand-in for a part of the host: Robolectric's spinner tells its listener of every setSelection at
// once, even of the position already selected; Android tells it only when the selection changes. The
// ticket details screen moves its step spinner from the spinner's own listener, which then never ends.
package stubs;

import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;

@Implements(AbsSpinner.class)
public class AndroidSpinner extends ShadowAbsSpinner {

    /** The position the listener was last told of. */
    private int selected = AdapterView.INVALID_POSITION;

    @Override
    @Filter(order = Filter.Order.AFTER)
    protected void setSelection( int position ) {
        if( position != selected ) {
            selected = position;
            super.setSelection( position );
        }
    }
}
