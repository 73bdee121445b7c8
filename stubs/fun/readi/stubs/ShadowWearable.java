package fun.readi.stubs;

import android.content.Context;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric shadow that hands out the {@link DataLayerStandIn} (tests and start runner only). */
@Implements(Wearable.class)
public class ShadowWearable {
    @Implementation
    protected static DataClient getDataClient(Context context) {
        return new DataLayerStandIn(context);
    }
}
