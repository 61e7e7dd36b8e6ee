/*
 * Wraps one AVLOrder in a typed envelope and turns it into JSON. The Builder fills the envelope,
 * and serialize runs Gson over the type and attributes fields.
 */
package com.garroto.data;

import com.google.gson.Gson;

public class AVLModels {
    private String type;
    private AVLOrder attributes;


    public String getType() {
        return type;
    }

    public AVLOrder getAttributes() {
        return attributes;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAttributes(AVLOrder attributes) {
        this.attributes = attributes;
    }

    /**
     * Adds the outer object by string concatenation, giving
     * {"data":{"type":"avl","attributes":{...}}}. Gson leaves out null fields by default, so an
     * envelope without attributes yields only the type.
     */
    public String serialize() {
        Gson gson = new Gson();
        return "{\"data\":" + gson.toJson(this) + "}";
    }

    public static class Builder{
        private AVLOrder attributes;

        public Builder withAttributes(AVLOrder attributes){
            this.attributes = attributes;
            return this;
        }

        public AVLModels build(){
            AVLModels models = new AVLModels();
            // The type is always "avl". Attributes stay null unless withAttributes was called.
            models.setType("avl");
            models.setAttributes(attributes);
            return models;
        }
    }
}
