package com.melrivio.carshare.ble.action;

import com.melrivio.carshare.ble.model.VlgErrorsEnum;

import java.util.List;

/**
 * Outcome of one request to the Vubox: exactly one of the two methods is called.
 */
public interface ActionCallback<T> {

    void onSuccess(T response);

    /**
     * The library's actions always pass a one-element list.
     */
    void onFailure(List<VlgErrorsEnum> errors);
}
