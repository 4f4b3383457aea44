/*
 * Single-method callback interface; implementers receive a no-argument deviceChanged notice.
 */
package com.cylalix.qd.pay.appinterface;

public interface DeviceChangedListener {
    void deviceChanged();
}
