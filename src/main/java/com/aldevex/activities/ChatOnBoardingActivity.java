/*
 * Runs the chat on-boarding flow in a single ChatOnBoardingFragment that is added on first
 * creation. Intent extras built by createArguments or createNewUserArguments can make it start at
 * a given action and value, or force a placeholder current participant. Back presses go to the
 * fragment first. An unhandled back press either cancels with RESULT_CANCELED, when the intent
 * allowed cancellation, or moves the task to the background. The action-sheet container is hidden
 * whenever the dialog host detaches and no added fragment remains in it.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatOnBoardingFragment;
import com.aldevex.util.KeyboardUtils;

public class ChatOnBoardingActivity extends BaseActivity implements BaseDialogFragment.DialogHost
{
    private KeyboardUtils viewHelper;
    private FrameLayout actionSheetContainer;
    /**
     * Read from the intent on every onCreate, so it survives recreation along with the intent.
     */
    private boolean allowCancellation;

    @Override
    public void onHostAttached()
    {

    }

    @Override
    public void onHostDetached()
    {
        Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.action_sheet_container);

        // Hides the sheet only when nothing added is left in it, so a detach while another sheet
        // is still shown keeps the container visible.
        if (f == null || !f.isAdded())
        {
            actionSheetContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        ChatOnBoardingFragment onBoardingFragment = (ChatOnBoardingFragment) getSupportFragmentManager().findFragmentByTag(ChatOnBoardingFragment.TAG);

        // With no on-boarding fragment present, back presses are swallowed.
        if (onBoardingFragment == null)
        {
            return;
        }

        boolean backHandled = onBoardingFragment.onBackPressed();

        if (!backHandled)
        {
            if (allowCancellation)
            {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            }
            else
            {
                // Without cancellation, the activity stays alive in the background instead of
                // finishing, so the flow cannot be left with the back button.
                moveTaskToBack(true);
            }
        }
    }

    /**
     * The keys here must match those read in onCreate: "nextAction", "nextValue" and
     * "allowCancellation".
     */
    public static Bundle createArguments(OnBoardingAction action, String value, boolean allowCancellation)
    {
        Bundle args = new Bundle();
        args.putParcelable("nextAction", action);
        args.putString("nextValue", value);
        args.putBoolean("allowCancellation", allowCancellation);

        return args;
    }

    /**
     * Read in onCreate: true replaces the current participant with a placeholder even if one
     * already exists.
     */
    public static Bundle createNewUserArguments(boolean newUser)
    {
        Bundle args = new Bundle();
        args.putBoolean("newUser", newUser);

        return args;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_chat_on_boarding);

        // An expired trial opens its screen on top of the on-boarding, as in AgentLoginActivity.
        if (savedInstanceState == null && getIntent().getBooleanExtra("expiredTrial", false))
        {
            // Guarded by the null state check, so recreating the screen does not open a second
            // expired-trial screen. The stored "trialEmail" defaults to an empty string.
            Intent expiredTrialIntent = new Intent(this, ExpiredTrialActivity.class);
            expiredTrialIntent.putExtra("trialEmail", BaseApplication.getPreferences().getString("trialEmail", ""));
            startActivity(expiredTrialIntent);
        }

        if(BaseApplication.isTablet())
        {
            // The keyboard helper is created only on tablets. On phones it stays null and onStart
            // and onStop skip it.
            viewHelper = new KeyboardUtils(this, findViewById(ViewIds.fragment_container));
        }

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);

        if(toolbar != null)
        {
            SpannableString span = new SpannableString(String.format("%s %s", getString(StringResources.with), getString(StringResources.chat_on_boarding_user_name)));
            // The italic span always covers the first four characters, whatever length the "with"
            // string has.
            span.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            setSupportActionBar(toolbar);

            // Posting to the toolbar defers the title and subtitle until after setSupportActionBar
            // has taken effect.
            toolbar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Show applicable strings
                    if(getSupportActionBar() != null)
                    {
                        getSupportActionBar().setTitle(StringResources.chat_title);

                        // The italic subtitle is shown only when the brand flag
                        // "mraChatOnBoardingRequired" is set.
                        if(BrandConfig.getInstance().getBoolean("mraChatOnBoardingRequired"))
                            getSupportActionBar().setSubtitle(span);
                    }
                }
            });
        }

        actionSheetContainer = (FrameLayout)findViewById(ViewIds.action_sheet_container);

        // The intent, and so allowCancellation, is kept when the screen is created again.
        allowCancellation = getIntent().getBooleanExtra("allowCancellation", false);

        // Only a fresh start adds the fragment, which avoids adding a second copy on recreation.
        if (savedInstanceState == null)
        {
            OnBoardingAction nextOnBoardingAction = (getIntent().hasExtra("nextAction") ? (OnBoardingAction) getIntent().getParcelableExtra("nextAction") : null);
            String nextOnBoardingValue = (getIntent().hasExtra("nextValue") ? getIntent().getStringExtra("nextValue") : null);

            ChatService chatService = ChatService.getInstance();

            // A missing "newUser" extra counts as false.
            boolean newUser = (getIntent().hasExtra("newUser") ? getIntent().getBooleanExtra("newUser", false) : false);

            // if we haven't logged in then we need to create a new user
            if (chatService.getCurrentParticipant() == null || newUser)
            {
                // Installs a placeholder participant whenever none exists or a new user is
                // requested, before the on-boarding conversation is fetched or created below.
                chatService.setCurrentParticipant(new ChatParticipant("on-boarding", ""));
            }

            // jump to the right spot in the on-boarding flow if there is a place to start
            ChatOnBoardingFragment chatOnBoardingFragment = ChatOnBoardingFragment.newInstance(ChatService.getInstance().getOrCreateOnBoardingConversation(), false, nextOnBoardingAction, nextOnBoardingValue);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragment_container, chatOnBoardingFragment, ChatOnBoardingFragment.TAG);
            transaction.commit();
        }

        // Phones on API 21 and up get the selected primary colour in the status bar; tablets keep
        // theirs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !BaseApplication.isTablet())
        {
            setStatusBarColor(ContextCompat.getColor(this, ColorResources.primary_color_selected));
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (viewHelper != null)
        {
            viewHelper.addLayoutListener();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (viewHelper != null)
        {
            viewHelper.removeLayoutListener();
        }
    }

    @Override
    protected void checkVerifyLogin()
    {
        // Overridden to do nothing, so no login check runs while on-boarding.
        return;
    }
}
