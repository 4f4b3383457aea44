/*
 * Single-method callback handing its implementer an account number string.
 */
package com.cylalix.qd.pay.devices.impl.hardware.ac;

public interface ACSwipeListener {
    public void onSwiperResult(String accNum);
}
