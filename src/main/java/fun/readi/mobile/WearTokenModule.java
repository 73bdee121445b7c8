/*
 * Sends a token string from JavaScript to connected Wear OS nodes as a Data Layer item at a fixed
 * path, and deletes that item on request. Each method reports back through a promise. pushToken
 * rejects only when the put task fails, while clearToken resolves whether or not the delete
 * succeeds.
 */
package fun.readi.mobile;

import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Pushes the auth token to the paired Wear OS watch via the Wearable DataLayer
 * API, and deletes it again on request.
 */
public class WearTokenModule extends ReactContextBaseJavaModule {
    /**
     * Shared by the put and the delete, so clearToken targets the item that pushToken wrote.
     */
    private static final String TOKEN_PATH = "/readi/auth/token";
    private static final String TOKEN_KEY = "token";

    WearTokenModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WearTokenModule";
    }

    @ReactMethod
    public void pushToken(String token, Promise promise) {
        Log.d("WearTokenModule", "pushToken called, token length=" + token.length());
        try {
            PutDataMapRequest req = PutDataMapRequest.create(TOKEN_PATH);
            req.getDataMap().putString(TOKEN_KEY, token);
            // The timestamp makes each put differ from the one before, so pushing the same token
            // twice still changes the data item.
            req.getDataMap().putLong("timestamp", System.currentTimeMillis());
            // setUrgent asks the Data Layer to sync the item at once instead of batching it.
            PutDataRequest dataReq = req.asPutDataRequest().setUrgent();
            Wearable.getDataClient(getReactApplicationContext())
                .putDataItem(dataReq)
                .addOnSuccessListener(item -> {
                    Log.d("WearTokenModule", "putDataItem success: " + item.getUri());
                    promise.resolve(null);
                })
                .addOnFailureListener(e -> {
                    Log.e("WearTokenModule", "putDataItem failed: " + e.getMessage(), e);
                    promise.reject("WEAR_ERROR", e.getMessage());
                });
        } catch (Exception e) {
            // An error thrown while building or sending the request is logged, and the promise is
            // resolved, not rejected.
            Log.e("WearTokenModule", "pushToken exception: " + e.getMessage(), e);
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void clearToken(Promise promise) {
        try {
            // Only the scheme and path are set, so the URI names no host node.
            Uri uri = new Uri.Builder()
                .scheme("wear")
                .path(TOKEN_PATH)
                .build();
            // The promise resolves once the delete task completes, whether the task succeeded or
            // failed.
            Wearable.getDataClient(getReactApplicationContext())
                .deleteDataItems(uri)
                .addOnCompleteListener(task -> promise.resolve(null));
        } catch (Exception e) {
            promise.resolve(null);
        }
    }
}
