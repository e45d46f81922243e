/*
 * Shows a banner with a formatted "now viewing" message for the given name, fades it in, and hides
 * it again 3000 ms after the latest show call. Tapping the info view, if the layout has one, posts
 * ChangeEvent(true) on PushEventBus. The visible flag gates both animations, and a single Runnable
 * on a Handler drives the timed hide.
 */
package com.aldevex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.AttrRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;

public class MlsChangedView extends RelativeLayout 
{
    private TextView messageView;
    /**
     * Logical shown state, kept apart from getVisibility so that show and hide only animate on a
     * real change; a second show while visible just replaces the text and restarts the timer.
     */
    private boolean visible;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the view, and hideRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * One shared instance, so that removeCallbacks in show can find and cancel a pending hide.
     */
    private Runnable hideRunnable;
    
    public MlsChangedView(Context context) 
    {
        // Passes null attributes with the same default style attribute the two-argument
        // constructor uses.
        super(context, null, AttrRes.mlsChangedViewStyle);
        initViews(context);
    }
    
    private void initViews(Context context)
    {
        // Inflates with this view as the root, so the layout's children are added directly to it.
        RelativeLayout.inflate(context, LayoutRes.view_mls_changed, this);
        
        messageView = (TextView)findViewById(ViewIds.mls_change_message);
        
        View mlsInfo = findViewById(ViewIds.mls_info);
        
        // The lookup may return null, in which case no click handler is set.
        if(mlsInfo != null)
        {
            mlsInfo.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PushEventBus.post(new ChangeEvent(true));
                }
            });
        }
        
        createHideRunnable();
    }
    
    private void createHideRunnable()
    {
        hideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hide();
            }
        };
    }

    public MlsChangedView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, AttrRes.mlsChangedViewStyle);
    }

    public MlsChangedView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
    
    public void hide()
    {
        if(visible)
        {
            visible = false;
            setVisibility(GONE);
            clearAnimation();
            
            // Fades from full to zero opacity over 300 ms.
            AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
            anim.setDuration(300);
            startAnimation(anim);
        }
    }
    
    public void show(String mlsName)
    {        
        String format = getResources().getString(StringResources.mls_now_viewing_label_format);
        // The format's placeholder is filled with mlsName, so the text is updated on every call,
        // shown or not.
        messageView.setText(String.format(format, mlsName));
        
        if(!visible)
        {
            visible = true;
            setVisibility(VISIBLE);
            clearAnimation();
            
            AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
            anim.setDuration(300);
            startAnimation(anim);
        }
        
        // Cancelling first makes each call restart the countdown: calls at 0 s and 2 s hide the
        // banner at 5 s, not at 3 s.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000L);
    }
}
