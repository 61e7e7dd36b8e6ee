/*
 * Builds an AVL order from a GPS fix that arrives as a ReadableMap and posts it to /avl through
 * the HttpClient singleton. When a post fails, the order's serialization is written to the
 * DBManager store, keyed by the actual timestamp. When a post succeeds, every stored entry is
 * fetched, deleted and posted again through a recursive onGPSUpdate call, so stored fixes drain
 * behind the next post that works. The database is opened once in the constructor and used by both
 * callbacks.
 */
package com.garroto;

import android.util.Log;

import com.dalsanor.onemobile.httpclientlib.HttpClient;
import com.dalsanor.onemobile.httpclientlib.IHttpResponseListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.garroto.data.AVLData;
import com.garroto.data.AVLModels;
import com.garroto.data.AVLOrder;
import com.garroto.db.DBManager;

import java.util.Stack;

/**
 * Posts each AVL order through the shared REST client. A failed post is stored, and the stored
 * orders are sent again after the next successful post.
 */
@ReactModule(name = "AVLPosterModule")
public class AVLPosterModule extends ReactContextBaseJavaModule {
    private static final String TAG = AVLPosterModule.class.getName();
    private static final String AVL_PATH = "/avl";
    private final DBManager dbManager;

    public AVLPosterModule(ReactApplicationContext context) {
        super(context);
        // The store is opened here once; both response callbacks in onGPSUpdate use this handle.
        dbManager = new DBManager(context).open();
    }

    /**
     * Requires vehicleId, lat, lng, timestamp, heading and odo in the map; speed is optional.
     * fakeTimestampFlag and actualTimestamp are not in the posted body and only go into the stored
     * row when the post fails.
     */
    public void onGPSUpdate(ReadableMap message, final boolean fakeTimestampFlag, final String actualTimestamp) {
        AVLOrder.Builder builder = new AVLOrder.Builder()
                .withVehicleId(message.getString("vehicleId"))
                .withLat(message.getDouble("lat"))
                .withLng(message.getDouble("lng"))
                .withTimestamp(message.getString("timestamp"))
                .withHeading(message.getInt("heading"))
                .withOdo(message.getInt("odo"));
        if (message.hasKey("speed")) {
            builder.withSpeed(message.getInt("speed"));
        }
        final AVLOrder order = builder.build();
        String body = new AVLModels.Builder().withAttributes(order).build().serialize();

        // The null argument relies on a client configured earlier; in AVLPosterModuleTest,
        // setupRestClient runs before any fix.
        HttpClient.getInstance(null).post(AVL_PATH, body, null, new IHttpResponseListener() {
            @Override
            public void onHttpResponse(String response) {
                // Each stored entry is deleted before it is re-posted, so if that re-post fails
                // its own onHttpFailed inserts it again rather than leaving two copies.
                for (AVLData data : dbManager.fetch(new Stack<AVLData>())) {
                    dbManager.delete(data.getActualTimestamp());
                    onGPSUpdate(data.getOrder(), data.isFakeTimestampFlag(), data.getActualTimestamp());
                }
            }

            @Override
            public void onHttpFailed(String error) {
                Log.e(TAG, "AVL post failed, stored: " + error);
                // Stores the order's own serialization, not the posted envelope, with the flag as
                // 1 or 0; the success path reads it back through getOrder() to rebuild the map.
                dbManager.insert(actualTimestamp, order.serialize(), fakeTimestampFlag ? 1 : 0);
            }
        }, null);
    }

    @Override
    public String getName() {
        // Must match the @ReactModule name above, since JavaScript looks the module up by this
        // string.
        return "AVLPosterModule";
    }
}
