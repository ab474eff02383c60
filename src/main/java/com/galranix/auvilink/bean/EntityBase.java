package com.galranix.auvilink.bean;

/**
 * Base of the beans stored with DbUtils: carries the auto-increment primary key "id".
 */
public abstract class EntityBase {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
