/*
 * Turns an AVLOrder back into the map shape that AVLPosterModule.onGPSUpdate reads, with the same
 * key names and value types.
 */
package com.garroto;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garroto.data.AVLOrder;

/**
 * Abstract class with handy methods.
 */
public abstract class Utils {

    /**
     * Gives the keys that locationAPI.postAVLMessage puts; speed only when it is set.
     */
    public static WritableMap constructWritableMap(AVLOrder order) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("vehicleId", order.getVehicleId());
        writableMap.putDouble("lat", order.getLat());
        writableMap.putDouble("lng", order.getLng());
        writableMap.putString("timestamp", order.getTimestamp());
        writableMap.putInt("heading", order.getHeading());
        writableMap.putInt("odo", order.getOdo());
        // Speed is boxed and may be null, and putInt would fail unboxing it. An order without
        // speed therefore yields a map without the key, which onGPSUpdate's hasKey check then
        // skips.
        if (order.getSpeed() != null) {
            writableMap.putInt("speed", order.getSpeed());
        }
        return writableMap;
    }
}
