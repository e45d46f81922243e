/*
 * Drives a mortgage calculator screen shown as a dialog fragment. onCreate fills CalculatorInputs
 * from saved state, from the arguments built by newInstance, or from values stored through
 * MortgageCalculator, and createDialogView inflates the layout and wires the toggles, scroller and
 * links. onViewCreated, or onStart in alert dialog mode, then binds each row's text fields and
 * sliders, and createDialogView must have set rootView first. Every row edit stores its value
 * through MortgageCalculator and calls updateMonthlyPayment, which reads the rows back, computes
 * the total and its breakdown, and feeds both details views and the graph. Scrolling swaps in a
 * pinned copy of the details and rescales the graph, while EditedFlags limits analytics to one
 * report per input.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResourceIds;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.DisclaimerRequestedEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageCalculator;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.MortgageCalculatorDetailsView;
import com.aldevex.widgets.MortgageCalculatorEditText;
import com.aldevex.widgets.MortgageCalculatorGraphView;
import com.aldevex.widgets.MortgageCalculatorRow;
import com.aldevex.widgets.MortgageCalculatorScrollView;
import com.aldevex.widgets.WebImage;

public class MortgageCalculatorFragment
    extends BaseDialogFragment
    implements ViewTreeObserver.OnScrollChangedListener, LinkSpan.LinkClickListener
{
    /**
     * Zero-length animation that scales the graph uniformly about its horizontal centre and moves
     * it down by the scroll view's current offset. Example: a scale of 0.8 on a 500-pixel-wide
     * graph adds an x shift of 50, so the centre stays at 250.
     */
    class GraphScaleAnimation
        extends Animation
    {
        /**
         * Requested scale, which may fall below minScale; applyTransformation clamps it.
         */
        private float scale;
        private float width;
        private float minScale;

        public GraphScaleAnimation(float scale, float width, float minScale)
        {
            this.scale = scale;
            this.width = width;
            this.minScale = minScale;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            final Matrix matrix = t.getMatrix();
            // Clamped so the graph never draws smaller than minScale: animateGraph passes 0.3, so
            // a requested 0.1 is drawn at 0.3.
            float scale = Math.max(this.scale, minScale);

            matrix.postScale(scale, scale);
            // scrollY is read each time the transform is applied, not when the animation is built.
            matrix.postTranslate(width * (1 - scale) / 2, scrollView.getScrollY());
        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            return true;
        }
    }

    /**
     * Flags that limit analytics to one report per input for each fragment instance. initialized
     * stays false until the first bindInputs finishes, so values set while binding are not
     * reported.
     */
    class EditedFlags
    {
        boolean initialized = false;
        boolean downPaymentEdited = false;
        boolean propertyPriceEdited = false;
        boolean interestRateEdited = false;
        boolean loanTermEdited = false;
        boolean propertyTaxesEdited = false;
        boolean homeInsuranceEdited = false;
        boolean hoaEdited = false;
        boolean mortgageInsuranceEdited = false;
        boolean cmhcEdited = false;
    }

    /**
     * Starting values gathered in onCreate and read when rows are bound with initial set. Later
     * edits live in the row views and MortgageCalculator and are not written back here.
     */
    class CalculatorInputs
    {
        String mlsNumber;
        int propertyPrice;
        /**
         * -1 means no stored amount, and bindDownPayment then starts from downPaymentPercent.
         */
        double downPaymentAmount;
        double downPaymentPercent;
        double interestRate;
        double propertyTaxesRate;
        double homeInsuranceRate;
        int hoaDues;

        // Locked dollar amounts; 0 when the rate is used instead
        double propertyTaxesAmount;
        double homeInsuranceAmount;
    }

    public static final String TAG = MortgageCalculatorFragment.class.getSimpleName();

    /**
     * Unscaled reference height for animateGraph. A value of 0 means not yet measured, and
     * animateGraph then takes the graph's current height.
     */
    private float collapsedGraphHeight = 0;

    protected boolean hideTitle = false;
    protected boolean advancedVisible = false;
    protected int loanTerm;
    /**
     * When true, focusing a tax or insurance field does not show the dollar/percent switch, and
     * focus goes back to the root instead.
     */
    protected boolean typeSwitchLocked = false;
    protected MortgageCalculatorScrollView scrollView;
    protected MortgageCalculatorGraphView graphView;
    protected MortgageCalculatorDetailsView detailsScroller;
    private MortgageCalculatorDetailsView detailsStatic;
    protected View rootView;
    /**
     * True during an over-scroll drag, so refreshGraph leaves the graph to the over-scroll
     * listener.
     */
    protected boolean overscrolling = false;
    private MortgageCalculatorFragment.CalculatorInputs inputs = new MortgageCalculatorFragment.CalculatorInputs();
    protected MortgageCalculatorFragment.EditedFlags edited = new MortgageCalculatorFragment.EditedFlags();

    /**
     * Implemented per row by the tax and insurance focus handlers. The dollar and percentage
     * switch listeners call it when a side is tapped.
     */
    protected interface SwitchCallback
    {
        public void onCurrencySelected();
        public void onPercentageSelected();
    }

    /**
     * Wires the button that shows or hides the four advanced rows, then applies the current
     * advancedVisible state at once; onCreate restores that state after recreation.
     */
    private void setupAdvancedToggle()
    {
        final Button advancedButton = (Button)rootView.findViewById(ViewIds.btn_advanced_options);
        advancedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The label names what the next tap will do, so it reads "hide options" while the
                // rows are shown.
                if (advancedVisible)
                {
                    advancedButton.setText(getString(StringResources.advanced_options));
                    hideAdvancedRows();
                    HsAnalytics.trackCategoryAction("mortgage calculator", "close advanced options");
                } else
                {
                    advancedButton.setText(getString(StringResources.hide_options));
                    showAdvancedRows();
                    HsAnalytics.trackCategoryAction("mortgage calculator", "open advanced options");
                }
            }
        });
        // The starting state is applied without analytics, because only clicks are tracked.
        if (advancedVisible)
        {
            advancedButton.setText(getString(StringResources.hide_options));
            showAdvancedRows();
        } else
        {
            advancedButton.setText(getString(StringResources.advanced_options));
            hideAdvancedRows();
        }
    }

    /**
     * The powered-by block is shown only when the brand config has an image URL and the layout has
     * the image view; otherwise it keeps its inflated visibility.
     */
    private void setupPoweredBy()
    {
        final View poweredByLayout = rootView.findViewById(ViewIds.powered_by_layout);
        final String poweredByUrl = BrandConfig.getInstance().getString("mraMortgagePoweredByUrl");
        final WebImage poweredByImage = (WebImage)rootView.findViewById(ViewIds.powered_by_image);
        if ((!TextUtils.isEmpty(poweredByUrl)) && (poweredByImage != null))
        {
            poweredByImage.downloadImage(poweredByUrl);
            poweredByLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the configured disclaimer URL into the string's placeholder and makes the text's links
     * clickable. The fragment is passed as the LinkSpan.LinkClickListener, whose onLinkClick posts
     * the disclaimer event. Called from createDialogView and again from onStart.
     */
    private void setupDisclaimer()
    {
        String disclaimerUrl = BrandConfig.getInstance().getString("mraMortgageCalcDisclaimer");
        // With no configured URL the text view is left as inflated.
        if (disclaimerUrl != null)
        {
            TextView disclaimer = (TextView) rootView.findViewById(ViewIds.disclaimer_link);
            String rawText = getString(StringResources.mortgage_calculator_disclaimer)
                    .replace("{MORTGAGE_CALCULATOR_DISCLAIMER_LINK}", disclaimerUrl);
            disclaimer.setText(ViewUtils.linkifyHtml(rawText, this));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Both toggle listeners recompute the payment. Only one of the two toggles is shown and
     * enabled, chosen by whether the calculator is in bi-weekly mode.
     */
    private void setupInsuranceToggles()
    {
        final CompoundButton mortgageInsuranceToggle = (CompoundButton)rootView.findViewById(ViewIds.mortgage_insurance_applied);
        mortgageInsuranceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The recompute runs before the tracking check, so a toggle checked while binding
                // (initialized still false) updates the totals without being reported.
                updateMonthlyPayment(false);
                if ((edited.initialized) && (!edited.mortgageInsuranceEdited))
                {
                    trackFilter("mortgage insurance");
                    edited.mortgageInsuranceEdited = true;
                }
            }
        });

        final CompoundButton cmhcApplied = (CompoundButton)rootView.findViewById(ViewIds.cmhc_applied);
        cmhcApplied.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateMonthlyPayment(false);
                if ((edited.initialized) && (!edited.cmhcEdited))
                {
                    trackFilter("cmhc insurance");
                    edited.cmhcEdited = true;
                }
            }
        });

        // The enabled state matters as well as visibility: bindDownPayment checks isEnabled to
        // pick which toggle to flip, and updateMonthlyPayment counts each toggle only in its own
        // mode.
        if (MortgageCalculator.getInstance().isBiWeekly())
        {
            // Hide the mortgage insurance toggle. Always show CMHC
            rootView.findViewById(ViewIds.mortgage_insurance_wrapper).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.mortgage_insurance_applied).setEnabled(false);
            rootView.findViewById(ViewIds.cmhc_wrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewIds.cmhc_applied).setEnabled(true);
        } else
        {
            // Show mortgage insurance. Hide CMHC toggle
            rootView.findViewById(ViewIds.mortgage_insurance_wrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewIds.mortgage_insurance_applied).setEnabled(true);
            rootView.findViewById(ViewIds.cmhc_wrapper).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.cmhc_applied).setEnabled(false);
        }
    }

    /**
     * Shows loanTerm as a pluralized label and opens the term picker on tap. It runs from
     * bindAllRows on every bind.
     */
    private void setupLoanTerm()
    {
        final TextView loanTermButton = (TextView)rootView.findViewById(ViewIds.loan_term);
        loanTermButton.setText(getResources().getQuantityString(StringResourceIds.term, loanTerm, loanTerm));
        loanTermButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showLoanTermDialog();
            }
        });
    }

    /**
     * The pre-approval button appears only when the layout has it and the brand config has a
     * request URL. A tap opens ListingDetailsActionActivity in dialog style with a mortgage
     * request form action.
     */
    private void setupPreApproved()
    {
        View btnPreApproved = rootView.findViewById(ViewIds.btn_pre_approved);
        if ((btnPreApproved != null) && (!TextUtils.isEmpty(BrandConfig.getInstance().getString("mraMortgageRequestUrl"))))
        {
            btnPreApproved.setVisibility(View.VISIBLE);

            btnPreApproved.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                    intent.putExtra("widgetAction",
                            new WidgetActionEvent(new Action("mortgage-request-form")));
                    intent.putExtra("useDialogTheme", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Lets the graph grow from its default height toward its maximum while the user over-scrolls,
     * and scales it by scroll position otherwise.
     */
    private void setupScroller()
    {
        final float defaultHeight = getResources().getDimension(DimenRes.mortgage_calculator_graph_height);
        final float maxHeight = getResources().getDimension(DimenRes.mortgage_calculator_max_graph_height);

        scrollView = (MortgageCalculatorScrollView)rootView.findViewById(ViewIds.scroller);

        scrollView.setOverScrollListener(new MortgageCalculatorScrollView.OverScrollListener()
        {
            @Override
            public void onOverScrollProgress(float progress)
            {
                overscrolling = true;

                // Height grows linearly with progress. Example: default 200, max 300 and progress
                // 0.5 give diff 50 and height 250; animateGraph then gets -50, a scale of 1.25
                // when the collapsed height is 200.
                float maxDiff = maxHeight - defaultHeight;
                float diff = progress * maxDiff;
                float height = defaultHeight + diff;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)graphView.getLayoutParams();
                layoutParams.height = (int)height;
                graphView.setLayoutParams(layoutParams);

                animateGraph((int) -diff, false);
            }

            @Override
            public void onOverScrollRelease()
            {
                // On release the graph is set back to its default height, and the view scrolls by
                // the height difference, which is negative when the layout height was larger.
                overscrolling = false;

                if (graphView.getHeight() > defaultHeight)
                {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)graphView.getLayoutParams();
                    int newHeight = (int)defaultHeight;
                    int scrollDiff = (int)(defaultHeight - layoutParams.height);
                    layoutParams.height = newHeight;
                    graphView.setLayoutParams(layoutParams);
                    scrollView.scrollBy(0, scrollDiff);
                }

                // refreshGraph only acts now that overscrolling is false.
                refreshGraph(true);
            }

            @Override
            public void onOverScrollUp()
            {
                // Both over-scroll directions rescale from the current scroll offset.
                animateGraph(scrollView.getScrollY(), false);
            }

            @Override
            public void onOverScrollDown()
            {
                animateGraph(scrollView.getScrollY(), false);
            }
        });

        // The fragment's onScrollChanged swaps the details views and rescales the graph on every
        // scroll.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        // Turns off the platform's over-scroll effect for this view.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Binds every row, then marks later edits as trackable. With initial true the rows are
     * configured from inputs; with false only listeners and view ids are reattached.
     */
    private void bindInputs(final boolean initial)
    {
        // Nothing can be bound before createDialogView has set rootView.
        if (rootView == null) return;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout()
            {
                // A one-shot layout listener recomputes the payment once layout is done and passes
                // ignoreChanges true to the graph.
                updateMonthlyPayment(true);
                // removeOnGlobalLayoutListener exists from API 16, and older versions use the
                // deprecated name. Removing the listener keeps the recompute to a single layout
                // pass.
                if (Build.VERSION.SDK_INT >= 16)
                {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else
                {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // initialized is set only after binding, so listeners fired by the starting values do not
        // call trackFilter.
        bindAllRows(initial);
        edited.initialized = true;
    }

    /**
     * The down payment row has a dollar field and a percent field that share one listener. Each
     * edit is turned into a percent to place the slider, stored through MortgageCalculator, and
     * followed by a recompute.
     */
    @SuppressWarnings("deprecation")
    private void bindDownPayment(boolean initial)
    {
        final MortgageCalculatorRow downPaymentRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.down_payment);
        final CompoundButton mortgageInsuranceApplied = (CompoundButton)rootView.findViewById(ViewIds.mortgage_insurance_applied);
        final CompoundButton cmhcApplied = (CompoundButton)rootView.findViewById(ViewIds.cmhc_applied);
        MortgageCalculatorEditText.ValueChangeListener downPaymentListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double value, String newText, int cursorPos, boolean fromFocus)
            {
                double percent;
                // A currency entry becomes a percent of the current price. Example: 60,000 on a
                // 300,000 price gives 20. With a price of 0 the percent is set to 0 instead of
                // dividing.
                if (entryType == MortgageCalculatorEditText.EntryType.Currency)
                {
                    int price = getPropertyPrice();
                    if (price > 0)
                    {
                        percent = (value / price) * 100;
                    } else
                    {
                        percent = 0;
                    }
                } else
                {
                    percent = value;
                }

                int progress = MortgageCalculator.rateToIndex(percent);
                downPaymentRow.setSliderProgress(progress);

                // Only the field that was edited stores its value. The row is then refreshed and
                // the cursor is put back where it was.
                if (entryType == MortgageCalculatorEditText.EntryType.Percentage)
                {
                    MortgageCalculator.setDownPayment(getActivity(), (float)value);
                    downPaymentRow.setPercentage(percent, true);
                    // Also reset the cursor position to where it was
                    downPaymentRow.getSecondaryEditText().setSelection(cursorPos);
                } else if (entryType == MortgageCalculatorEditText.EntryType.Currency)
                {
                    MortgageCalculator.setDownPaymentAmount(getActivity(), (float)value);
                    downPaymentRow.setAmount(value, true);
                    // Also reset the cursor position to where it was
                    downPaymentRow.getEditText().setSelection(cursorPos);
                }

                // The first user change to this input is reported once, and downPaymentEdited
                // blocks later reports.
                if ((edited.initialized) && (!edited.downPaymentEdited))
                {
                    trackFilter("down payment");
                    edited.downPaymentEdited = true;
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            // The pre-approval button is hidden while the field has focus, and both fields are
            // refreshed when focus leaves.
            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                setPreApprovedVisible(!hasFocus);
                if (!hasFocus)
                {
                    downPaymentRow.updateEditTexts();
                }
            }

            @Override
            public void onDismiss()
            {
                // Dismissing the keypad hides any visible dollar/percent switch.
                hideTypeSwitch();
            }
        };

        // The slider range tops out at a 50% down payment
        MortgageCalculatorRow.SliderListener downPaymentSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                // The row's percent is rewritten only when matchesRateTier says the old value does
                // not fit the new position, so a typed value in that position is kept. The store
                // always gets the slider's rate.
                double oldRate = downPaymentRow.getPercentage();
                double newRate = MortgageCalculator.indexToInterestRate(progress);
                if (!MortgageCalculator.matchesRateTier(oldRate, progress))
                {
                    downPaymentRow.setPercentage(newRate, true);
                }
                MortgageCalculator.setDownPayment(getActivity(), (float)newRate);

                // Dropping below 20% checks whichever insurance toggle is enabled, and any rate at
                // 20% or above unchecks it. Example: moving from 25 to 15 checks it, and moving to
                // 20 unchecks it. setChecked fires the toggle listener, and so a recompute, only
                // if the state changes.
                if ((oldRate >= 20) && (newRate < 20))
                {
                    // turn on pmi or cmhc
                    if (cmhcApplied.isEnabled())
                    {
                        cmhcApplied.setChecked(true);
                    } else if (mortgageInsuranceApplied.isEnabled())
                    {
                        mortgageInsuranceApplied.setChecked(true);
                    }
                }
                if (newRate >= 20)
                {
                    // Turn off pmi or cmhc
                    if (cmhcApplied.isEnabled())
                    {
                        cmhcApplied.setChecked(false);
                    } else if (mortgageInsuranceApplied.isEnabled())
                    {
                        mortgageInsuranceApplied.setChecked(false);
                    }
                }
            }
        };

        // The first bind configures both fields, the price and the starting value from inputs.
        // After recreation only listeners and view ids are reattached to the rows.
        if (initial)
        {
            downPaymentRow.configurePrimaryEditText(ViewIds.down_payment_edit_text_1, MortgageCalculatorEditText.EntryType.Currency,
                    MortgageCalculator.getBiWeeklyTermOffset(), 100, MortgageCalculatorEditText.DecimalPlaces.ONE, downPaymentListener);
            downPaymentRow.configureSecondaryEditText(ViewIds.down_payment_edit_text_2, MortgageCalculatorEditText.EntryType.Percentage,
                    MortgageCalculator.getBiWeeklyTermOffset(), 100, MortgageCalculatorEditText.DecimalPlaces.ONE, downPaymentListener);
            downPaymentRow.setPropertyPrice(getPropertyPrice());
            // A stored amount takes precedence over the stored percent, and -1 marks that no
            // amount is stored.
            if (inputs.downPaymentAmount != -1)
            {
                downPaymentRow.setAmount(inputs.downPaymentAmount, true);
            } else
            {
                downPaymentRow.setPercentage(inputs.downPaymentPercent, true);
            }
            downPaymentRow.setUseExtraEditText(true);

            // Below 20% down, the toggle that the mode enables starts out checked.
            if (inputs.downPaymentPercent < 20)
            {
                // Activate CMHC or pmi
                if (cmhcApplied.isEnabled())
                {
                    cmhcApplied.setChecked(true);
                } else if (mortgageInsuranceApplied.isEnabled())
                {
                    mortgageInsuranceApplied.setChecked(true);
                }
            }
            int progress = MortgageCalculator.rateToIndex(inputs.downPaymentPercent);
            // The slider's maximum is the index for 50%, and its position comes from the stored
            // percent.
            downPaymentRow.setSliderRange(MortgageCalculator.rateToIndex(50.0), progress, downPaymentSliderListener);
        } else
        {
            downPaymentRow.setEditTextListener(downPaymentListener);
            downPaymentRow.setSecondaryEditTextListener(downPaymentListener);
            downPaymentRow.setEditTextId(ViewIds.down_payment_edit_text_1);
            downPaymentRow.setSecondaryEditTextId(ViewIds.down_payment_edit_text_2);
            downPaymentRow.setSliderListener(downPaymentSliderListener);
        }
    }

    /**
     * Monthly dues in whole dollars, with a slider that ends at the index for 10000.
     */
    private void bindHoaDues(boolean initial)
    {
        final MortgageCalculatorRow hoaRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.hoa_dues);

        MortgageCalculatorEditText.ValueChangeListener hoaListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double value, String newText, int cursorPos, boolean fromFocus)
            {
                // Rounded so the stored and shown dues are whole dollars: 125.6 becomes 126.
                int amount = (int)Math.round(value);

                int index = MortgageCalculator.amountToIndex(amount);
                hoaRow.setSliderProgress(index);
                MortgageCalculator.setHoaDues(getActivity(), amount);
                hoaRow.setAmount(amount, true);
                // Also reset the cursor position to where it was
                if (newText.length() >= cursorPos) {
                    hoaRow.getEditText().setSelection(cursorPos);
                }

                if ((edited.initialized) && (!edited.hoaEdited))
                {
                    trackFilter("hoa dues");
                    edited.hoaEdited = true;
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                setPreApprovedVisible(!hasFocus);
            }

            @Override
            public void onDismiss()
            {
                hideTypeSwitch();
            }
        };

        MortgageCalculatorRow.SliderListener hoaSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                // The typed amount is kept unless matchesAmountIndex says it no longer fits the
                // new position. newAmount is cast to int when stored.
                double oldAmount = hoaRow.getAmount();
                double newAmount = MortgageCalculator.indexToAmount(progress);
                if (!MortgageCalculator.matchesAmountIndex((int)oldAmount, progress))
                {
                    hoaRow.setAmount(newAmount, true);
                }
                MortgageCalculator.setHoaDues(getActivity(), (int)newAmount);
            }
        };

        if (initial)
        {
            // No decimal places are set, and the 0 to Double.MAX_VALUE range is set both on the
            // row and directly on the edit text.
            hoaRow.configurePrimaryEditText(ViewIds.hoa_dues_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Double.MAX_VALUE,
                null, hoaListener);
            hoaRow.getEditText().setMinAmount(0);
            hoaRow.getEditText().setMaxAmount(Double.MAX_VALUE);
            hoaRow.setPeriodText(getResourceString(StringResources.per_month));
            hoaRow.setAmount(inputs.hoaDues, true);
            int progress = MortgageCalculator.amountToIndex(inputs.hoaDues);
            hoaRow.setSliderRange(MortgageCalculator.amountToIndex(10000), progress, hoaSliderListener);
        } else
        {
            hoaRow.setEditTextListener(hoaListener);
            hoaRow.setEditTextId(ViewIds.hoa_dues_edit_text);
            hoaRow.setSliderListener(hoaSliderListener);
        }
    }

    /**
     * Yearly home insurance, entered as a percent of price or as dollars through the type switch.
     * A typed or dragged value locks a dollar amount, and a locked amount of 0 means the percent
     * is used. updateMonthlyPayment calls recalculateFromLockedAmount after each price update.
     */
    @SuppressWarnings("deprecation")
    private void bindHomeInsurance(boolean initial)
    {
        final MortgageCalculatorRow insuranceRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.home_owners_insurance);

        MortgageCalculatorEditText.ValueChangeListener insuranceTextListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double value, String newText, int cursorPos, boolean fromFocus)
            {
                // Unlock while a new value is being entered
                if (cursorPos > 0)
                {
                    insuranceRow.setLockedAmount(0);
                }

                double percent;
                if (entryType == MortgageCalculatorEditText.EntryType.Currency)
                {
                    int price = getPropertyPrice();
                    if (price > 0)
                    {
                        percent = (value / price) * 100;
                    } else
                    {
                        percent = 0;
                    }
                } else
                {
                    percent = value;
                }

                // Insurance has its own rate-to-index scale, and its slider ends at the index for
                // 2%.
                int progress = MortgageCalculator.insuranceRateToIndex(percent);
                insuranceRow.setSliderProgress(progress);

                // Don't update the stored percent and locked value while $ values are being typed
                if (fromFocus && (insuranceRow.getEditText().getEntryType() == MortgageCalculatorEditText.EntryType.Currency))
                {
                    return;
                }

                insuranceRow.setPercentage(percent, true);
                // Also reset the cursor position to where it was
                if (newText.length() >= cursorPos){
                    insuranceRow.getEditText().setSelection(cursorPos);
                }

                if ((edited.initialized) && (!edited.homeInsuranceEdited))
                {
                    trackFilter("home owners insurance");
                    edited.homeInsuranceEdited = true;
                }

                // Lock in the newly entered value
                if (cursorPos > 0)
                {
                    // Example: 0.5 on a 400,000 price locks 2,000 per year, which is also stored
                    // as the insurance amount.
                    double newLockedAmount = percentToAmount(percent);
                    insuranceRow.setLockedAmount(newLockedAmount);
                    MortgageCalculator.setHomeOwnersInsurance(getActivity(), newLockedAmount);
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                // While the switch is not locked, focus shows or hides the dollar/percent switch
                // beside this field. Each side clears the field and changes the row's entry types.
                if (!typeSwitchLocked)
                {
                    setPreApprovedVisible(!hasFocus);
                    toggleTypeSwitch(hasFocus, insuranceRow.getEditText().getEntryType(), new SwitchCallback()
                    {
                        @Override
                        public void onCurrencySelected()
                        {
                            insuranceRow.setAlternateEntryTypes();
                            insuranceRow.clearEditText();
                            insuranceRow.updateEditTexts();
                        }

                        @Override
                        public void onPercentageSelected()
                        {
                            insuranceRow.setDefaultEntryTypes();
                            insuranceRow.clearEditText();
                            insuranceRow.updateEditTexts();
                        }
                    }, insuranceRow.getEditText());
                } else
                {
                    // With the switch locked, focus is sent back to the root view.
                    focusRoot();
                }
            }

            @Override
            public void onDismiss()
            {
                hideTypeSwitch();
            }
        };

        MortgageCalculatorRow.SliderListener insuranceSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                // Only user drags replace the locked amount, so slider moves made by code keep it.
                if (fromUser)
                {
                    insuranceRow.setLockedAmount(0);
                }
                double oldRate = insuranceRow.getPercentage();
                double newRate = MortgageCalculator.indexToInsuranceRate(progress);
                if (!MortgageCalculator.matchesInsuranceIndex(oldRate, progress))
                {
                    insuranceRow.setPercentage(newRate, true);
                }

                if (fromUser)
                {
                    double newLockedAmount = percentToAmount(newRate);
                    insuranceRow.setLockedAmount(newLockedAmount);
                    MortgageCalculator.setHomeOwnersInsurance(getActivity(), newLockedAmount);
                }
            }
        };

        if (initial)
        {
            insuranceRow.configurePrimaryEditText(ViewIds.hoi_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Double.MAX_VALUE,
                MortgageCalculatorEditText.DecimalPlaces.TWO, insuranceTextListener);
            insuranceRow.setPropertyPrice(getPropertyPrice());
            insuranceRow.setPeriodText(getResourceString(StringResources.per_year));
            // A zero amount means nothing is locked, so the row starts from the rate; otherwise
            // the locked amount is applied and the row recomputes from it.
            if (inputs.homeInsuranceAmount == 0)
            {
                insuranceRow.setPercentage(inputs.homeInsuranceRate, true);
            } else
            {
                insuranceRow.setLockedAmount(inputs.homeInsuranceAmount);
                insuranceRow.recalculateFromLockedAmount();
            }
            int progress = MortgageCalculator.insuranceRateToIndex(inputs.homeInsuranceRate);
            insuranceRow.setSliderRange(MortgageCalculator.insuranceRateToIndex(2.0), progress, insuranceSliderListener);
        } else
        {
            insuranceRow.setEditTextListener(insuranceTextListener);
            insuranceRow.setEditTextId(ViewIds.hoi_edit_text);
            insuranceRow.setSliderListener(insuranceSliderListener);
        }
    }

    /**
     * Interest rate as a percent with three decimals and a range of 0 to 100. The slider maps
     * positions through indexToEighthPercent and ends at the index for 10%.
     */
    private void bindInterestRate(boolean initial)
    {
        final MortgageCalculatorRow interestRateRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.interest_rate);

        MortgageCalculatorEditText.ValueChangeListener interestRateTextListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double percent, String newText, int cursorPos, boolean fromFocus)
            {
                // The text value is already a percent, so it goes straight to the slider and the
                // store.
                int progress = MortgageCalculator.interestRateToIndex(percent);
                interestRateRow.setSliderProgress(progress);
                MortgageCalculator.setInterestRate(getActivity(), (float)percent);
                interestRateRow.setPercentage(percent, true);
                // Also reset the cursor position to where it was
                if (newText.length() >= cursorPos) {
                    interestRateRow.getEditText().setSelection(cursorPos);
                }

                if ((edited.initialized) && (!edited.interestRateEdited))
                {
                    trackFilter("interest rate");
                    edited.interestRateEdited = true;
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                setPreApprovedVisible(!hasFocus);
            }

            @Override
            public void onDismiss()
            {
                hideTypeSwitch();
            }
        };

        MortgageCalculatorRow.SliderListener interestRateSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                double oldRate = interestRateRow.getPercentage();
                double newRate = MortgageCalculator.indexToEighthPercent(progress);
                // A typed rate is kept unless matchesInterestRateIndex says it does not fit the
                // new slider position.
                if (!MortgageCalculator.matchesInterestRateIndex(oldRate, progress))
                {
                    interestRateRow.setPercentage(newRate, true);
                }
                MortgageCalculator.setInterestRate(getActivity(), (float)newRate);
            }
        };

        if (initial)
        {
            interestRateRow.configurePrimaryEditText(ViewIds.interest_rate_edit_text, MortgageCalculatorEditText.EntryType.Percentage, 0, 100,
                MortgageCalculatorEditText.DecimalPlaces.THREE, interestRateTextListener);
            interestRateRow.setPercentage(inputs.interestRate, true);
            int progress = MortgageCalculator.interestRateToIndex(inputs.interestRate);
            interestRateRow.setSliderRange(MortgageCalculator.interestRateToIndex(10.0), progress, interestRateSliderListener);
        } else
        {
            interestRateRow.setEditTextListener(interestRateTextListener);
            interestRateRow.setEditTextId(ViewIds.interest_rate_edit_text);
            interestRateRow.setSliderListener(interestRateSliderListener);
        }
    }

    /**
     * Property price in whole dollars. Each change is stored and recomputes the payment, and the
     * recompute also rebases the down payment, tax and insurance rows on the new price.
     */
    @SuppressWarnings("deprecation")
    private void bindPropertyPrice(boolean initial)
    {
        final MortgageCalculatorRow propertyPriceRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.property_price);

        MortgageCalculatorEditText.ValueChangeListener propertyPriceTextListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double value, String newText, int cursorPos, boolean fromFocus)
            {

                // Example: 349999.6 rounds to 350000 before it is shown, stored and mapped to a
                // slider index.
                int propertyPrice = (int)Math.round(value);
                int progress = MortgageCalculator.priceToIndex(propertyPrice);
                propertyPriceRow.setSliderProgress(progress);
                propertyPriceRow.setAmount(propertyPrice, true);
                MortgageCalculator.setPropertyPrice(getActivity(), propertyPrice);
                // Also reset the cursor position to where it was
                if (newText.length() >= cursorPos) {
                    propertyPriceRow.getEditText().setSelection(cursorPos);
                }

                if ((edited.initialized) && (!edited.propertyPriceEdited))
                {
                    trackFilter("property price");
                    edited.propertyPriceEdited = true;
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                setPreApprovedVisible(!hasFocus);
                // Leaving the field refreshes the shown text.
                if (!hasFocus)
                {
                    propertyPriceRow.updateEditTexts();
                }
            }

            @Override
            public void onDismiss()
            {
                hideTypeSwitch();
            }
        };

        MortgageCalculatorRow.SliderListener propertyPriceSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                // Prices are handled as whole dollars. A typed price stays unless matchesPriceTier
                // says it does not fit the new position.
                int oldPrice = (int)propertyPriceRow.getAmount();
                int newPrice = MortgageCalculator.indexToPropertyPrice(progress);
                if (!MortgageCalculator.matchesPriceTier(oldPrice, progress))
                {
                    propertyPriceRow.setAmount(newPrice, true);
                }
                MortgageCalculator.setPropertyPrice(getActivity(), newPrice);
            }
        };

        if (initial)
        {
            // The edit text is configured with Integer.MAX_VALUE and then capped at 2,000,000, the
            // same price that sets the slider's top index.
            propertyPriceRow.configurePrimaryEditText(ViewIds.property_price_edit_text, MortgageCalculatorEditText.EntryType.Currency,
                0, Integer.MAX_VALUE, null, propertyPriceTextListener);
            propertyPriceRow.getEditText().setMaxAmount(2000000);
            propertyPriceRow.getEditText().setMinAmount(0);
            propertyPriceRow.setAmount(inputs.propertyPrice, true);
            int progress = MortgageCalculator.priceToIndex(inputs.propertyPrice);
            propertyPriceRow.setSliderRange(MortgageCalculator.priceToIndex(2000000), progress, propertyPriceSliderListener);
        } else
        {
            propertyPriceRow.setEditTextListener(propertyPriceTextListener);
            propertyPriceRow.setEditTextId(ViewIds.property_price_edit_text);
            propertyPriceRow.setSliderListener(propertyPriceSliderListener);
        }
    }

    /**
     * Follows the same flow as bindHomeInsurance for yearly property taxes. Typed or dragged
     * values lock a dollar amount stored through setPropertyTax, the index mapping is
     * insuranceRateToIndex, and the slider ends at the index for 5%.
     */
    @SuppressWarnings("deprecation")
    private void bindPropertyTaxes(boolean initial)
    {
        final MortgageCalculatorRow propertyTaxesRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.property_taxes);

        MortgageCalculatorEditText.ValueChangeListener propertyTaxTextListener = new MortgageCalculatorEditText.ValueChangeListener()
        {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType entryType, double value, String newText, int cursorPos, boolean fromFocus)
            {
                // Unlock while a new value is being entered
                if (cursorPos > 0)
                {
                    propertyTaxesRow.setLockedAmount(0);
                }

                double percent;

                // Example: 4,500 on a 300,000 price gives 1.5. A price of 0 gives 0.
                if (entryType == MortgageCalculatorEditText.EntryType.Currency)
                {
                    int price = getPropertyPrice();
                    if (price > 0)
                    {
                        percent = (value / price) * 100;
                    } else
                    {
                        percent = 0;
                    }
                } else
                {
                    percent = value;
                }

                int progress = MortgageCalculator.insuranceRateToIndex(percent);
                propertyTaxesRow.setSliderProgress(progress);

                // Don't update the stored percent and locked value while $ values are being typed
                if (fromFocus && (propertyTaxesRow.getEditText().getEntryType() == MortgageCalculatorEditText.EntryType.Currency))
                {
                    return;
                }

                propertyTaxesRow.setPercentage(percent, true);
                // Also reset the cursor position to where it was
                if (newText.length() >= cursorPos) {
                    propertyTaxesRow.getEditText().setSelection(cursorPos);
                }

                if ((edited.initialized) && (!edited.propertyTaxesEdited))
                {
                    trackFilter("property taxes");
                    edited.propertyTaxesEdited = true;
                }

                // Lock in the newly entered value
                if (cursorPos > 0)
                {
                    double newLockedAmount = percentToAmount(percent);
                    propertyTaxesRow.setLockedAmount(newLockedAmount);
                    MortgageCalculator.setPropertyTax(getActivity(), newLockedAmount);
                }
                updateMonthlyPayment(false);
            }

            @Override
            public void onDone()
            {
                focusRoot();
            }

            @Override
            public void onFocusChanged(boolean hasFocus)
            {
                if (!typeSwitchLocked)
                {
                    setPreApprovedVisible(!hasFocus);
                    toggleTypeSwitch(hasFocus, propertyTaxesRow.getEditText().getEntryType(), new SwitchCallback()
                    {
                        @Override
                        public void onCurrencySelected()
                        {
                            propertyTaxesRow.setAlternateEntryTypes();
                            propertyTaxesRow.clearEditText();
                            propertyTaxesRow.updateEditTexts();
                        }

                        @Override
                        public void onPercentageSelected()
                        {
                            propertyTaxesRow.setDefaultEntryTypes();
                            propertyTaxesRow.clearEditText();
                            propertyTaxesRow.updateEditTexts();
                        }
                    }, propertyTaxesRow.getEditText());
                } else
                {
                    focusRoot();
                }
            }

            @Override
            public void onDismiss()
            {
                hideTypeSwitch();
            }
        };

        MortgageCalculatorRow.SliderListener propertyTaxSliderListener = new MortgageCalculatorRow.SliderListener()
        {
            @Override
            public void onProgressChanged(int progress, boolean fromUser)
            {
                // As for insurance, only user drags replace the locked tax amount.
                if (fromUser)
                {
                    propertyTaxesRow.setLockedAmount(0);
                }

                double oldRate = propertyTaxesRow.getPercentage();
                double newRate = MortgageCalculator.indexToTaxRate(progress);
                if (!MortgageCalculator.matchesInsuranceIndex(oldRate, progress))
                {
                    propertyTaxesRow.setPercentage(newRate, true);
                }

                if (fromUser)
                {
                    double newLockedAmount = percentToAmount(newRate);
                    propertyTaxesRow.setLockedAmount(newLockedAmount);
                    MortgageCalculator.setPropertyTax(getActivity(), newLockedAmount);
                }
            }
        };

        if (initial)
        {
            propertyTaxesRow.configurePrimaryEditText(ViewIds.property_taxes_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Double.MAX_VALUE,
                    MortgageCalculatorEditText.DecimalPlaces.TWO, propertyTaxTextListener);
            propertyTaxesRow.setPropertyPrice(getPropertyPrice());
            propertyTaxesRow.setPeriodText(getResourceString(StringResources.per_year));
            // A zero amount starts from the rate; otherwise the locked amount is applied and the
            // row recomputes from it.
            if (inputs.propertyTaxesAmount == 0)
            {
                propertyTaxesRow.setPercentage(inputs.propertyTaxesRate, true);
            } else
            {
                propertyTaxesRow.setLockedAmount(inputs.propertyTaxesAmount);
                propertyTaxesRow.recalculateFromLockedAmount();
            }
            int progress = MortgageCalculator.insuranceRateToIndex(inputs.propertyTaxesRate);
            propertyTaxesRow.setSliderRange(MortgageCalculator.insuranceRateToIndex(5.0), progress, propertyTaxSliderListener);
        } else
        {
            propertyTaxesRow.setEditTextListener(propertyTaxTextListener);
            propertyTaxesRow.setEditTextId(ViewIds.property_taxes_edit_text);
            propertyTaxesRow.setSliderListener(propertyTaxSliderListener);
        }
    }

    /**
     * Price is bound first because the down payment, tax and insurance rows read getPropertyPrice
     * while they bind. setupLoanTerm also runs here on every bind.
     */
    private void bindAllRows(boolean initial)
    {
        bindPropertyPrice(initial);
        bindDownPayment(initial);
        bindInterestRate(initial);
        setupLoanTerm();
        bindPropertyTaxes(initial);
        bindHomeInsurance(initial);
        bindHoaDues(initial);
    }

    /**
     * Shows the button only when it exists, a request URL is configured and visible is true. In
     * every other case an existing button is hidden, so focus changes cannot show it when
     * setupPreApproved did not.
     */
    private void setPreApprovedVisible(boolean visible)
    {
        View btnPreApproved = rootView.findViewById(ViewIds.btn_pre_approved);
        if ((btnPreApproved != null) && (!TextUtils.isEmpty(BrandConfig.getInstance().getString("mraMortgageRequestUrl"))) && visible)
        {
            btnPreApproved.setVisibility(View.VISIBLE);
        } else if (btnPreApproved != null)
        {
            btnPreApproved.setVisibility(View.GONE);
        }
    }

    @Override
    public int getDefaultThemeId()
    {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId()
    {
        return StringResources.mortgage_calculator;
    }

    /**
     * Moves focus to the root container. The text listeners call this when an entry is done, which
     * takes focus off the field.
     */
    protected void focusRoot()
    {
        if (rootView != null)
        {
            View root = rootView.findViewById(ViewIds.root_view);
            if (root != null)
            {
                root.requestFocus();
            }
        }
    }

    public String getMlsNumber()
    {
        return inputs.mlsNumber;
    }

    /**
     * Reads the price from the price row rather than from inputs, so it reflects the latest edit;
     * rootView must be set.
     */
    protected int getPropertyPrice()
    {
        return (int)((MortgageCalculatorRow)rootView.findViewById(ViewIds.property_price)).getAmount();
    }

    /**
     * Returns true only when the switch was visible and has now been hidden.
     */
    public boolean hideTypeSwitch()
    {
        boolean wasVisible = false;
        final View typeSwitch = rootView.findViewById(ViewIds.type_switch);
        if (typeSwitch.getVisibility() == View.VISIBLE)
        {
            typeSwitch.setVisibility(View.GONE);
            wasVisible = true;
        }
        return wasVisible;
    }

    /**
     * Expands the four advanced row groups, and showRowGroup skips any group that is missing.
     */
    protected void showAdvancedRows()
    {
        View advancedRow1 = rootView.findViewById(ViewIds.advanced_row_1);
        View advancedRow2 = rootView.findViewById(ViewIds.advanced_row_2);
        View advancedRow3 = rootView.findViewById(ViewIds.advanced_row_3);
        View advancedRow4 = rootView.findViewById(ViewIds.advanced_row_4);

        showRowGroup((ViewGroup)advancedRow1);
        showRowGroup((ViewGroup)advancedRow2);
        showRowGroup((ViewGroup)advancedRow3);
        showRowGroup((ViewGroup)advancedRow4);

        advancedVisible = true;
    }

    /**
     * Collapses the four advanced row groups, and each group is set to GONE after its children
     * collapse.
     */
    protected void hideAdvancedRows()
    {
        View advancedRow1 = rootView.findViewById(ViewIds.advanced_row_1);
        View advancedRow2 = rootView.findViewById(ViewIds.advanced_row_2);
        View advancedRow3 = rootView.findViewById(ViewIds.advanced_row_3);
        View advancedRow4 = rootView.findViewById(ViewIds.advanced_row_4);

        hideRowGroup((ViewGroup)advancedRow1);
        hideRowGroup((ViewGroup)advancedRow2);
        hideRowGroup((ViewGroup)advancedRow3);
        hideRowGroup((ViewGroup)advancedRow4);

        advancedVisible = false;
    }

    /**
     * Bi-weekly mode offers 35 terms listed from 35 years down to 1, so a chosen index maps back
     * as 35 minus it; other modes offer only 15 and 30 years. Example: index 10 gives 25 years.
     */
    protected void showLoanTermDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] options;
        if (MortgageCalculator.getInstance().isBiWeekly())
        {
            // Terms from 35 years down to 1 year
            options = new String[35];
            for (int i = 0; i < 35; i++)
            {
                int years = 35 - i;
                options[i] = getResources().getQuantityString(StringResourceIds.term, years, years);
            }
        } else
        {
            options = new String[]{
                    getResources().getQuantityString(StringResourceIds.term, 15, 15),
                    getResources().getQuantityString(StringResourceIds.term, 30, 30)
            };
        }

        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (MortgageCalculator.getInstance().isBiWeekly())
                {
                    loanTerm = 35 - which;
                } else
                {
                    // Any other index leaves loanTerm as it was.
                    switch (which)
                    {
                        case 0:
                            loanTerm = 15;
                            break;
                        case 1:
                            loanTerm = 30;
                            break;
                    }
                }
                // The chosen term is stored, shown on the button, reported once and used in the
                // recompute.
                MortgageCalculator.setLoanTerm(getActivity(), loanTerm);
                TextView loanTermButton = (TextView)rootView.findViewById(ViewIds.loan_term);
                loanTermButton.setText(getResources().getQuantityString(StringResourceIds.term, loanTerm, loanTerm));

                if ((edited.initialized) && (!edited.loanTermEdited))
                {
                    trackFilter("loan term");
                    edited.loanTermEdited = true;
                }
                updateMonthlyPayment(false);
            }
        });
        builder.show();
    }

    /**
     * In dialog mode the window resizes for the soft keyboard instead of panning. A dialog without
     * a window is returned unchanged.
     */
    @Override
    protected Dialog createAlertDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.createAlertDialog(savedInstanceState);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    /**
     * Turns a scroll offset into a graph scale relative to collapsedGraphHeight. While the graph
     * is taller than collapsed and the move is not down, the extra height is taken off first.
     * Example: collapsed 200 and scroll 50 give a scale of 0.75, and scroll 180 gives 0.1, which
     * GraphScaleAnimation clamps to 0.3.
     */
    protected void animateGraph(int scrollDiff, boolean isDown)
    {
        // Measured lazily, because createDialogView seeds this from a view's top, which can be 0
        // before layout.
        if (collapsedGraphHeight == 0)
        {
            collapsedGraphHeight = graphView.getHeight();
        }

        int overscrollCorrection = 0;
        if ((graphView.getHeight() > collapsedGraphHeight) && (scrollDiff >= 0) && (!isDown))
        {
            // Example: collapsed 200, current height 250 and scroll 20 give a correction of -50,
            // so the scale is 1 - (-30)/200 = 1.15.
            overscrollCorrection = (int)(collapsedGraphHeight - graphView.getHeight());
        }

        scrollDiff += overscrollCorrection;
        float newScale = 1 - ((float)scrollDiff) / collapsedGraphHeight;

        Animation animation = new GraphScaleAnimation(newScale, graphView.getWidth(), 0.3f);
        // Zero duration with fill-after applies the transform at once and keeps it after the
        // animation ends.
        animation.setDuration(0);
        animation.setFillAfter(true);
        graphView.startAnimation(animation);
    }

    /**
     * Central recompute. It rebases the tax and insurance rows on the current price, reads every
     * row, asks MortgageCalculator for the total, and splits the total into taxes, insurance,
     * mortgage insurance and dues. The remainder is principal and interest, shown in both details
     * views and the graph.
     */
    protected void updateMonthlyPayment(boolean ignoreChanges)
    {
        final TextView monthlyPayment = (TextView)rootView.findViewById(ViewIds.monthly_payment);
        MortgageCalculatorRow downPayment = (MortgageCalculatorRow)rootView.findViewById(ViewIds.down_payment);
        MortgageCalculatorRow interestRate = (MortgageCalculatorRow)rootView.findViewById(ViewIds.interest_rate);
        MortgageCalculatorRow propertyTax = (MortgageCalculatorRow)rootView.findViewById(ViewIds.property_taxes);
        MortgageCalculatorRow hoi = (MortgageCalculatorRow)rootView.findViewById(ViewIds.home_owners_insurance);
        MortgageCalculatorRow hoa = (MortgageCalculatorRow)rootView.findViewById(ViewIds.hoa_dues);
        CompoundButton mortgageInsuranceToggle = (CompoundButton)rootView.findViewById(ViewIds.mortgage_insurance_applied);
        CompoundButton cmhcToggle = (CompoundButton)rootView.findViewById(ViewIds.cmhc_applied);

        // The price is set before recalculateFromLockedAmount, so rows with a locked amount
        // recompute against the new price before their percentages are read below.
        propertyTax.setPropertyPrice(getPropertyPrice());
        hoi.setPropertyPrice(getPropertyPrice());
        propertyTax.recalculateFromLockedAmount();
        hoi.recalculateFromLockedAmount();

        int propertyPrice = getPropertyPrice();
        double downPaymentPercent = downPayment.getPercentage();
        double interestPercent = interestRate.getPercentage();
        double propertyTaxPercent = propertyTax.getPercentage();
        double homeInsurancePercent = hoi.getPercentage();
        int hoaDues = (int)hoa.getAmount();
        final MortgageCalculator calculator = MortgageCalculator.getInstance();

        // Cleared during the recompute so listeners fired while rows refresh are not reported. The
        // saved value is restored at the end.
        boolean initialized = edited.initialized;
        edited.initialized = false;
        // Each insurance counts only in its own mode, whatever the checked state of the other
        // toggle.
        boolean mortgageInsuranceApplied = mortgageInsuranceToggle.isChecked() && !calculator.isBiWeekly();
        boolean cmhcApplied = cmhcToggle.isChecked() && calculator.isBiWeekly();

        double monthlyPaymentValue = calculator.calculateMonthlyPayment(propertyPrice, downPaymentPercent, interestPercent,
            loanTerm, propertyTaxPercent, homeInsurancePercent, hoaDues, mortgageInsuranceApplied, cmhcApplied);

        monthlyPayment.setText(MortgageCalculator.currencyFormat.format(monthlyPaymentValue));

        double taxesPerMonth = (propertyTaxPercent * propertyPrice) / MortgageCalculator.getPercentScaleFactor();
        double insurancePerMonth = (homeInsurancePercent * propertyPrice) / MortgageCalculator.getPercentScaleFactor();

        // Computed first and then zeroed when mortgage insurance does not apply, so in bi-weekly
        // mode this share is always 0.
        double mortgageInsurance = MortgageCalculator.getPmiAmount(propertyPrice, downPaymentPercent,
                MortgageCalculator.yearsToMonths(loanTerm));
        if (!mortgageInsuranceApplied)
        {
            mortgageInsurance = 0;
        }

        // Principal and interest is whatever is left of the total after the other shares. Example:
        // a total of 2,000 with taxes 300, insurance 100, mortgage insurance 0 and dues 50 leaves
        // 1,550.
        double principlePayment = monthlyPaymentValue - taxesPerMonth - insurancePerMonth - mortgageInsurance - hoaDues;

        // Both details views get the same values, since either can be the visible one depending on
        // scroll.
        detailsScroller.setPrincipalAndInterest((int)Math.round(principlePayment));
        detailsScroller.setHomeInsurance((int)Math.round(insurancePerMonth));
        detailsScroller.setHoa(hoaDues);
        detailsScroller.setPropertyTaxes((int)Math.round(taxesPerMonth));

        detailsStatic.setPrincipalAndInterest((int)Math.round(principlePayment));
        detailsStatic.setHomeInsurance((int)Math.round(insurancePerMonth));
        detailsStatic.setHoa(hoaDues);
        detailsStatic.setPropertyTaxes((int)Math.round(taxesPerMonth));

        TextView mortgageInsuranceLabel = (TextView)rootView.findViewById(ViewIds.mortgage_insurance);
        if (mortgageInsuranceApplied)
        {
            mortgageInsuranceLabel.setText(String.format(getString(StringResources.mortgage_insurance_label_with_amount),
                    MortgageCalculator.currencyFormat.format(mortgageInsurance)));
            detailsScroller.setPmi((int)Math.round(mortgageInsurance));
            detailsStatic.setPmi((int)Math.round(mortgageInsurance));
        } else
        {
            mortgageInsuranceLabel.setText(StringResources.mortgage_insurance_label);
            detailsScroller.setPmi(0);
            detailsStatic.setPmi(0);
        }
        // The mortgage insurance and dues lines are hidden when their amounts are 0.
        if (mortgageInsurance == 0)
        {
            detailsScroller.hidePmi();
            detailsStatic.hidePmi();
        } else
        {
            detailsScroller.showPmi();
            detailsStatic.showPmi();
        }

        if (hoaDues == 0)
        {
            detailsScroller.hideHoa();
            detailsStatic.hideHoa();
        } else
        {
            detailsScroller.showHoa();
            detailsStatic.showHoa();
        }

        // Refreshes the price-based rows so their dollar and percent fields match the current
        // price.
        downPayment.setPropertyPrice(propertyPrice);
        downPayment.updateEditTexts();
        propertyTax.setPropertyPrice(propertyPrice);
        propertyTax.updateEditTexts();
        hoi.setPropertyPrice(propertyPrice);
        hoi.updateEditTexts();

        // The graph gets the same shares, with ignoreChanges passed through unchanged.
        graphView.setPortions(monthlyPaymentValue, taxesPerMonth, insurancePerMonth, mortgageInsurance, hoaDues, ignoreChanges);

        edited.initialized = initialized;
    }

    /**
     * Does nothing during an over-scroll drag, when the over-scroll listener drives the graph.
     * ignoreChanges is passed on as animateGraph's isDown flag.
     */
    protected void refreshGraph(boolean ignoreChanges)
    {
        if (!overscrolling)
        {
            animateGraph(scrollView.getScrollY(), ignoreChanges);
        }
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // The screen view is tracked on each attach that has an activity.
        if (getActivity() != null)
        {
            HsAnalytics.trackScreen(getActivity(), "mortgage calculator");
        }
    }

    /**
     * After recreation it restores only the term, MLS number, advanced state and title flag;
     * otherwise it builds inputs from the arguments, with MortgageCalculator's stored values as
     * fallbacks. Restored state does not refill inputs, which is why onViewCreated then binds with
     * initial false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            loanTerm = savedInstanceState.getInt("loanTerm");
            inputs.mlsNumber = savedInstanceState.getString("mlsNumber");
            advancedVisible = savedInstanceState.getBoolean("advancedOptions");
            hideTitle = savedInstanceState.getBoolean("hideTitle");
        } else
        {
            Bundle arguments = getArguments();
            // Null arguments are treated as an empty bundle, so every lookup below falls back to
            // stored values.
            if (arguments == null)
            {
                arguments = new Bundle();
            }
            hideTitle = arguments.getBoolean("hideTitle");

            String mlsNumber = arguments.getString("mlsNumber");
            // A missing MLS number becomes an empty string so the comparison below can run.
            if (mlsNumber == null)
            {
                mlsNumber = "";
            }
            advancedVisible = false;

            inputs.propertyTaxesAmount = 0;
            inputs.homeInsuranceAmount = 0;

            // Inputs load only when the MLS number differs from the one already in inputs. On a
            // new instance inputs.mlsNumber is null, so this always runs.
            if (!mlsNumber.equals(inputs.mlsNumber))
            {
                // A price passed in the arguments wins over the stored one.
                inputs.propertyPrice = arguments.getInt("propertyPrice", MortgageCalculator.getPropertyPrice(getActivity()));
                loanTerm = MortgageCalculator.getLoanTerm(getActivity());
                inputs.downPaymentAmount = MortgageCalculator.getDownPaymentAmount(getActivity());
                inputs.downPaymentPercent = MortgageCalculator.getDownPayment(getActivity());
                inputs.interestRate = MortgageCalculator.getInterestRate(getActivity());

                // A tax rate from the arguments also sets a locked yearly amount. Example: a rate
                // of 1.2 on 250,000 gives 3,000.
                if (arguments.containsKey("propertyTaxes"))
                {
                    inputs.propertyTaxesRate = arguments.getDouble("propertyTaxes");
                    inputs.propertyTaxesAmount = inputs.propertyTaxesRate * inputs.propertyPrice / 100;
                } else
                {
                    // Otherwise a stored amount is used, and the default rate applies only when
                    // that amount is 0.
                    inputs.propertyTaxesAmount = MortgageCalculator.getPropertyTax(getActivity());
                    if (inputs.propertyTaxesAmount == 0)
                    {
                        inputs.propertyTaxesRate = MortgageCalculator.getDefaultPriceFactor();
                    }
                }

                if (arguments.containsKey("mlsNumber"))
                {
                    // For a listing the home insurance always starts at the default rate
                    inputs.homeInsuranceRate = MortgageCalculator.getDefaultDownPaymentRate();
                } else
                {
                    // Without a listing, a stored insurance amount is used when it is non-zero;
                    // otherwise the default rate applies.
                    inputs.homeInsuranceAmount = MortgageCalculator.getHomeOwnersInsurance(getActivity());
                    if (inputs.homeInsuranceAmount == 0)
                    {
                        inputs.homeInsuranceRate = MortgageCalculator.getDefaultDownPaymentRate();
                    }
                }

                // Dues passed in the arguments win over stored dues.
                if (arguments.containsKey("hoaDues"))
                {
                    inputs.hoaDues = arguments.getInt("hoaDues");
                } else
                {
                    inputs.hoaDues = MortgageCalculator.getHoaDues(getActivity());
                }
                // Recorded last, so the comparison above sees the previous number.
                inputs.mlsNumber = mlsNumber;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // onCreate restores its values from here after recreation.
        super.onSaveInstanceState(outState);
        outState.putInt("loanTerm", loanTerm);
        outState.putString("mlsNumber", inputs.mlsNumber);
        outState.putBoolean("advancedOptions", advancedVisible);
        outState.putDouble("propertyPrice", getPropertyPrice());
        outState.putBoolean("hideTitle", hideTitle);
    }

    /**
     * Once the scroll passes the graph's height, the pinned details view is shown and the
     * scrolling one is hidden 100 ms later if the scroll is still past. Scrolling back reverses
     * this at once, and the graph is rescaled on every scroll.
     */
    @Override
    public void onScrollChanged()
    {
        if (scrollView.getScrollY() > graphView.getHeight())
        {
            detailsStatic.setVisibility(View.VISIBLE);
            detailsStatic.fadeOutTopBorder();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because the user may have scrolled back during the delay.
                    if (scrollView.getScrollY() > graphView.getHeight())
                    {
                        detailsScroller.setVisibility(View.INVISIBLE);
                    }
                }
            }, 100);
        } else
        {
            detailsStatic.setVisibility(View.GONE);
            detailsStatic.showTopBorder();
            detailsScroller.setVisibility(View.VISIBLE);
        }

        refreshGraph(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // In alert dialog mode the rows are bound here once as well, since this path does not go
        // through onViewCreated.
        if (isAlertDialog() && !edited.initialized)
        {
            bindInputs(true);
        }

        setupDisclaimer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A fresh creation binds the rows from inputs, while after recreation only listeners are
        // reattached.
        bindInputs(savedInstanceState == null);
    }

    @Override
    public String getDialogTag()
    {
        return TAG;
    }

    public static MortgageCalculatorFragment newInstance(HomeAnnotation annotation)
    {
        // Shows the title by default.
        return newInstance(annotation, false);
    }

    /**
     * Packs the listing's MLS number, price, dues and tax rate into the arguments for onCreate.
     * With a null annotation only hideTitle is set, and onCreate falls back to stored values.
     */
    public static MortgageCalculatorFragment newInstance(HomeAnnotation annotation, boolean hideTitle)
    {
        MortgageCalculatorFragment fragment = new MortgageCalculatorFragment();
        Bundle args = new Bundle();
        if (annotation != null)
        {
            args.putString("mlsNumber", annotation.getMls());
            args.putInt("propertyPrice", annotation.getPrice());
            args.putInt("hoaDues", MortgageCalculator.getAnnotationHoa(annotation));
            args.putDouble("propertyTaxes", MortgageCalculator.getAnnotationRate(annotation));
        }
        args.putBoolean("hideTitle", hideTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every per-input report shares one category and action, with the input name as its label.
     */
    protected void trackFilter(String value)
    {
        HsAnalytics.trackCategoryActionLabel("mortgage calculator","filter mortgage calculator",value);
    }

    /**
     * Collapses each visible child, then hides the group itself after 250 ms so it stays visible
     * while its children collapse.
     */
    private void hideRowGroup(final ViewGroup group)
    {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); ++i)
        {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                ViewUtils.collapseView(group.getChildAt(i), false);
            }
        }
        group.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                group.setVisibility(View.GONE);
            }
        }, 250);
    }

    /**
     * Inflates the layout, keeps rootView for every later lookup and runs the one-time setup. The
     * details and graph views are looked up here because updateMonthlyPayment and the scroll
     * handlers use them.
     */
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutRes.fragment_mortgage_calculator, container, false);
        rootView = v;

        // Hide the header in alert dialog mode, off tablets, or when the title is hidden
        if (isAlertDialog() || !BaseApplication.isTablet() || hideTitle)
        {
            View headerView = rootView.findViewById(ViewIds.view_header);
            if (headerView != null)
            {
                headerView.setVisibility(View.GONE);
            }
        }

        setupScroller();
        setupInsuranceToggles();
        setupAdvancedToggle();
        setupDisclaimer();
        setupPoweredBy();
        setupPreApproved();

        detailsStatic = (MortgageCalculatorDetailsView)rootView.findViewById(ViewIds.mc_details_static);
        detailsScroller = (MortgageCalculatorDetailsView)rootView.findViewById(ViewIds.mc_details_scroller);
        // Seeds the collapsed height from the details view's top, and animateGraph falls back to
        // the graph's height while this is 0.
        collapsedGraphHeight = detailsScroller.getTop();
        graphView = (MortgageCalculatorGraphView)rootView.findViewById(ViewIds.graph_view);

        // Bi-weekly mode relabels the loan term and dues rows.
        if (MortgageCalculator.getInstance().isBiWeekly())
        {
            ((TextView)rootView.findViewById(ViewIds.loan_term_label)).setText(StringResources.amortization_period);
            MortgageCalculatorRow hoaRow = (MortgageCalculatorRow)rootView.findViewById(ViewIds.hoa_dues);
            TextView hoaLabel = (TextView)hoaRow.findViewById(ViewIds.mc_row_label);
            hoaLabel.setText(StringResources.strata_fees);
        }

        return rootView;
    }

    @Override
    public void onLinkClick(String url)
    {
        // Ignored when detached from an activity; otherwise a disclaimer request is posted with
        // the link URL.
        if (getActivity() == null)
        {
            return;
        }
        PushEventBus.post(new DisclaimerRequestedEvent(url, StringResources.disclaimer));
    }

    /**
     * Shows or hides the shared dollar/percent switch for a focused field. Showing it puts the
     * window in resize mode for the keyboard, attaches listeners bound to this field's callback,
     * sets the pressed states from the entry type, and after 500 ms scrolls the switch below the
     * field. Hiding it restores pan mode.
     */
    protected void toggleTypeSwitch(boolean visible, MortgageCalculatorEditText.EntryType currentType,
        final SwitchCallback callback, final MortgageCalculatorEditText editText)
    {
        final View typeSwitch = rootView.findViewById(ViewIds.type_switch);
        if (visible)
        {
            if (getActivity() != null)
            {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            Button dollarsButton = (Button)rootView.findViewById(ViewIds.switch_dollars);
            Button percentageButton = (Button)rootView.findViewById(ViewIds.switch_percentage);
            typeSwitch.setVisibility(View.VISIBLE);

            // New listeners replace those left by a previously focused field, so a tap reaches the
            // current row's callback.
            dollarsButton.setOnClickListener(new DollarsSwitchListener(callback, dollarsButton, percentageButton));

            percentageButton.setOnClickListener(new PercentageSwitchListener(callback, dollarsButton, percentageButton));

            // Entry types other than Currency and Percentage leave both buttons as they are.
            switch (currentType)
            {
                case Currency:
                    dollarsButton.setPressed(true);
                    percentageButton.setPressed(false);
                    break;
                case Percentage:
                    dollarsButton.setPressed(false);
                    percentageButton.setPressed(true);
                    break;
                default:
                    break;
            }
            // Example: a field top of 400, height 60 and margin 20 give a desired top of 480, so a
            // switch at 450 scrolls by 30.
            final Runnable scrollFixer = new Runnable()
            {
                @Override
                public void run()
                {
                    if (typeSwitch.getVisibility() == View.VISIBLE)
                    {
                        int[] editTextLoc = new int[] { 0, 0 };
                        int[] switchLoc = new int[] { 0, 0 };

                        editText.getLocationOnScreen(editTextLoc);
                        typeSwitch.getLocationOnScreen(switchLoc);

                        // If the switch sits above the desired position, scroll it into view
                        int desiredTop = editTextLoc[1] + editText.getHeight() + (int)getResources().getDimension(DimenRes.mortgage_calculator_keypad_margin_bottom);
                        if (switchLoc[1] < desiredTop)
                        {
                            scrollView.smoothScrollBy(0, desiredTop - switchLoc[1]);
                        }
                    }
                }
            };
            // Runs after 500 ms, and the runnable checks the switch is still visible before
            // measuring.
            typeSwitch.postDelayed(scrollFixer, 500);
        } else
        {
            typeSwitch.setVisibility(View.GONE);
            if (getActivity() != null)
            {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * Makes the group visible and expands only the children already marked visible, so children
     * hidden for other reasons stay hidden.
     */
    private void showRowGroup(ViewGroup group)
    {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); ++i)
        {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                ViewUtils.expandView(group.getChildAt(i));
            }
        }
        group.setVisibility(View.VISIBLE);
    }

    /**
     * Turns a yearly percent of the current price into dollars: 1.5 on 300,000 gives 4,500.
     */
    protected double percentToAmount(double percent)
    {
        return (percent * getPropertyPrice()) / 100;
    }
}
