// Stand-in for a part of the host: Robolectric's shadow of Filter filters at once on the calling
// thread; with this shadow the framework's own Filter runs, which filters on its worker thread and
// hands the results to the calling thread, as on a device.
package stubs;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class RealFilter {
}
