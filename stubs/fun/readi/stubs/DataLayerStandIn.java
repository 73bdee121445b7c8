package fun.readi.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Wearable Data Layer, which needs the Play services app that the test host
 * lacks. Used only by tests and the start runner (installed by {@link ShadowWearable}). Every
 * client shares one store of data items, as the phone and the watch share the Data Layer: items
 * put are held by path until deleted, and {@link #changedEvents()} hands them to a
 * WearableListenerService the way the Data Layer delivers changes.
 */
public class DataLayerStandIn extends DataClient {
    private static final Map<String, byte[]> ITEMS = new LinkedHashMap<>();

    public DataLayerStandIn(Context context) {
        super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /** Forgets every item (between tests). */
    public static synchronized void reset() {
        ITEMS.clear();
    }

    /** The data held at [path], or null. */
    public static synchronized byte[] dataAt(String path) {
        return ITEMS.get(path);
    }

    /** One TYPE_CHANGED event for each item held now. */
    public static synchronized DataEventBuffer changedEvents() {
        return new DataEventBuffer(rows(new ArrayList<>(ITEMS.keySet()), true));
    }

    @Override
    public Task<DataItem> putDataItem(PutDataRequest request) {
        String path = request.getUri().getPath();
        synchronized (DataLayerStandIn.class) {
            ITEMS.put(path, request.getData());
            List<String> one = new ArrayList<>();
            one.add(path);
            return Tasks.forResult(new DataItemBuffer(rows(one, false)).get(0).freeze());
        }
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri) {
        synchronized (DataLayerStandIn.class) {
            List<String> paths = new ArrayList<>();
            for (String path : ITEMS.keySet()) {
                if (uri.getPath().equals(path)) paths.add(path);
            }
            return Tasks.forResult(new DataItemBuffer(rows(paths, false)));
        }
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri) {
        synchronized (DataLayerStandIn.class) {
            return Tasks.forResult(ITEMS.remove(uri.getPath()) == null ? 0 : 1);
        }
    }

    /** The rows a Data Layer buffer reads: one per item, keyed by path. */
    private static DataHolder rows(List<String> paths, boolean events) {
        DataHolder.Builder builder = DataHolder.builder(new String[] {"path", "data", "asset_key", "asset_id", "event_type"});
        for (String path : paths) {
            ContentValues row = new ContentValues();
            row.put("path", new Uri.Builder().scheme("wear").authority("stand-in").path(path).build().toString());
            row.put("data", ITEMS.get(path));
            row.putNull("asset_key");
            row.putNull("asset_id");
            row.put("event_type", events ? DataEvent.TYPE_CHANGED : 0);
            builder.withRow(row);
        }
        return builder.build(0);
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItem> getDataItem(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        throw new UnsupportedOperationException();
    }
}
