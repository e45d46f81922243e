/*
 * Click handler for the dollars side of the type switch. It tells the callback that currency entry
 * was chosen, then reapplies the pressed states later through DollarsPressRunnable.
 */
package com.aldevex.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

class DollarsSwitchListener
    implements View.OnClickListener
{
    final MortgageCalculatorFragment.SwitchCallback callback;
    final Button dollarsButton;
    final Button percentageButton;

    DollarsSwitchListener(MortgageCalculatorFragment.SwitchCallback callback, Button dollarsButton, Button percentageButton)
    {
        this.callback = callback;
        this.dollarsButton = dollarsButton;
        this.percentageButton = percentageButton;
    }

    @Override
    public void onClick(View view)
    {
        callback.onCurrencySelected();
        // The Handler uses the current thread's looper, so the pressed states are set about 100 ms
        // after onClick returns.
        new Handler().postDelayed(new DollarsPressRunnable(this), 100);
    }
}
