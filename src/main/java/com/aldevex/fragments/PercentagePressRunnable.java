/*
 * Marks the listener's percentage button pressed and its dollars button unpressed, run after a
 * delay by PercentageSwitchListener.
 */
package com.aldevex.fragments;

class PercentagePressRunnable
    implements Runnable
{
    final PercentageSwitchListener listener;

    PercentagePressRunnable(PercentageSwitchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.dollarsButton.setPressed(false);
        listener.percentageButton.setPressed(true);
    }
}
