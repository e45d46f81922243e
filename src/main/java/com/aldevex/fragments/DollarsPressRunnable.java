/*
 * Marks the listener's dollars button pressed and its percentage button unpressed, run after a
 * delay by DollarsSwitchListener.
 */
package com.aldevex.fragments;

class DollarsPressRunnable
    implements Runnable
{
    final DollarsSwitchListener listener;

    DollarsPressRunnable(DollarsSwitchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.dollarsButton.setPressed(true);
        listener.percentageButton.setPressed(false);
    }
}
