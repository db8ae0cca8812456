package com.allalin.articlelibrary.data.room;

/**
 * executeQuery runs off the main thread with the database; onResult gets its value on the main
 * thread.
 */
public interface RoomCallback<T> {

    /**
     * May return null. That value reaches onResult as is.
     */
    T executeQuery(TWXDatabase db);

    void onResult(T result);
}
