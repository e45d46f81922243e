/*
 * Click handler for the percentage side of the type switch. It tells the callback that percent
 * entry was chosen, then reapplies the pressed states later through PercentagePressRunnable.
 */
package com.aldevex.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

class PercentageSwitchListener
    implements View.OnClickListener
{
    final MortgageCalculatorFragment.SwitchCallback callback;
    final Button dollarsButton;
    final Button percentageButton;

    PercentageSwitchListener(MortgageCalculatorFragment.SwitchCallback callback, Button dollarsButton, Button percentageButton)
    {
        this.callback = callback;
        this.dollarsButton = dollarsButton;
        this.percentageButton = percentageButton;
    }

    @Override
    public void onClick(View view)
    {
        callback.onPercentageSelected();
        // The Handler uses the current thread's looper, so the pressed states are set about 100 ms
        // after onClick returns.
        new Handler().postDelayed(new PercentagePressRunnable(this), 100);
    }
}
