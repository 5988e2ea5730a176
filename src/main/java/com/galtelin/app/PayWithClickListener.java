/*
 * Forwards each click on its view to pickPayWith on the send screen it was constructed with.
 */
package com.galtelin.app;

import android.view.View;

/** 点击即打开「支付方式」弹层(pickPayWith)。 */
class PayWithClickListener implements View.OnClickListener {
    final SendActivity activity;

    PayWithClickListener(SendActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) { activity.pickPayWith(); }
}
