package fun.readi.stubs;

import com.google.android.gms.wearable.DataItemAsset;
import java.util.Collections;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow for Play services' data-item row (tests and start runner only). Its asset
 * lookup reaches a protected member of a sibling class, which Android allows and the JVM refuses;
 * the {@link DataLayerStandIn}'s items carry no assets, so the shadow answers none.
 */
@Implements(className = "com.google.android.gms.wearable.internal.zzdm", isInAndroidSdk = false)
public class ShadowDataItemRef {
    @Implementation
    protected Map<String, DataItemAsset> getAssets() {
        return Collections.emptyMap();
    }
}
