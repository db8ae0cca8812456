/*
 * A listener with no arguments and no result, used to signal that an event happened.
 */
package com.allalin.articlelibrary.data.callbacks;

public interface TWXCallback {

    void onCallback();
}
