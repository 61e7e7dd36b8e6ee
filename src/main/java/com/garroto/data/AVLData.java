/*
 * Holds one queued position record as read back from the database: the order converted to a React
 * Native ReadableMap, whether its timestamp was flagged as fake, and the timestamp it was stored
 * under.
 */
package com.garroto.data;

import com.facebook.react.bridge.ReadableMap;

public class AVLData {
    private ReadableMap order;
    private boolean fakeTimestampFlag;
    /**
     * Holds the row's primary key value, so passing it to DBManager.delete removes that same row.
     */
    private String actualTimestamp;

    public AVLData(ReadableMap order, boolean fakeTimestampFlag, String actualTimestamp)
    {
        this.order = order;
        this.fakeTimestampFlag = fakeTimestampFlag;
        this.actualTimestamp = actualTimestamp;
    }

    public ReadableMap getOrder() {
        return order;
    }

    public void setOrder(ReadableMap order) {
        this.order = order;
    }

    public boolean isFakeTimestampFlag() {
        return fakeTimestampFlag;
    }

    public void setFakeTimestampFlag(boolean fakeTimestampFlag) {
        this.fakeTimestampFlag = fakeTimestampFlag;
    }

    public String getActualTimestamp() {
        return actualTimestamp;
    }

    public void setActualTimestamp(String actualTimestamp) {
        this.actualTimestamp = actualTimestamp;
    }
}
