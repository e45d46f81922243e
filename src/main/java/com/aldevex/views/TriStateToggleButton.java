/*
 * ToggleButton that adds one of three custom drawable-state attributes chosen by stateIndex, so a
 * state-list drawable can pick among three looks.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.aldevex.AttrRes;

public class TriStateToggleButton extends ToggleButton
{
    private static final int [] STATE_ONE = new int[] { AttrRes.stateOne };
    private static final int [] STATE_TWO = new int[] { AttrRes.stateTwo };
    private static final int [] STATE_THREE = new int[] { AttrRes.stateThree };
    
    private int stateIndex; //0, 1, 2
    
    public TriStateToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Asks for one extra slot so mergeDrawableStates has room for the single custom attribute.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        
        // Any index other than 0, 1 or 2 merges nothing, leaving only the standard states.
        switch(stateIndex)
        {
            case 0:
                mergeDrawableStates(drawableState, STATE_ONE);
                break;
            case 1:
                mergeDrawableStates(drawableState, STATE_TWO);
                break;
            case 2:
                mergeDrawableStates(drawableState, STATE_THREE);
                break;
        }

        return drawableState;
    }
    
    public void setStateIndex(int index)
    {
        stateIndex = index;
        // Makes the view call onCreateDrawableState again so the drawables pick up the new index.
        refreshDrawableState();
    }
    
}
