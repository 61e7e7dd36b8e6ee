/*
 * Holds one vehicle position report (id, latitude, longitude, timestamp, speed, heading, odometer)
 * and converts it to JSON with Gson. The Builder collects values and build copies each onto a
 * fresh instance. DBManager parses stored JSON back into this class, so field names must match the
 * stored text.
 */
package com.garroto.data;

import com.google.gson.Gson;

public class AVLOrder {
    private String vehicleId;
    private double lat;
    private double lng;
    private String timestamp;
    /**
     * Boxed and null by default, so a missing speed differs from zero and is left out of Gson
     * output; primitive heading and odo always appear, as 0 when unset.
     */
    private Integer speed = null;
    private int heading;
    private int odo;

    public String getVehicleId() {
        return vehicleId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Integer getSpeed() {
        return speed;
    }

    public int getHeading() {
        return heading;
    }

    public int getOdo() {
        return odo;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    /**
     * Gson takes JSON keys from the field names, for example vehicleId, lat and lng. Renaming a
     * field changes the output and stops older stored rows from filling that field.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    public static class Builder{
        private String vehicleId;
        private double lat;
        private double lng;
        private String timestamp;
        private Integer speed = null;
        private int heading;
        private int odo;

        public Builder withVehicleId(String vehicleId){
            this.vehicleId = vehicleId;
            return this;
        }

        public Builder withLat(double lat){
            this.lat = lat;
            return this;
        }

        public Builder withLng(double lng){
            this.lng = lng;
            return this;
        }

        public Builder withTimestamp(String timestamp){
            this.timestamp = timestamp;
            return this;
        }

        public Builder withSpeed(Integer speed){
            this.speed = speed;
            return this;
        }

        public Builder withHeading(int heading){
            this.heading = heading;
            return this;
        }

        public Builder withOdo(int odo){
            this.odo = odo;
            return this;
        }

        /**
         * Unset values keep Java defaults: 0.0 for lat and lng, 0 for heading and odo, and null
         * for vehicleId, timestamp and speed.
         */
        public AVLOrder build() {
            AVLOrder order = new AVLOrder();
            order.setHeading(heading);
            order.setLat(lat);
            order.setLng(lng);
            order.setOdo(odo);
            order.setTimestamp(timestamp);
            order.setSpeed(speed);
            order.setVehicleId(vehicleId);
            return order;
        }
    }
}
