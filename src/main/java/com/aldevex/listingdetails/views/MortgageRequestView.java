/*
 * Mortgage request form built on BaseRequestView. The constructor builds the fields from the
 * brand-config list "mraMortgageRequestFormList". On submit, the collected values, the button and
 * the annotation go to the listener, which is read at submit time and so can be set any time after
 * construction.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.view.ViewGroup;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressTextView;

import java.util.Map;

public class MortgageRequestView extends BaseRequestView {

    public interface OnSubmitButtonClickedListener {
        void onSubmitClicked(
            ProgressTextView button, Map<String, String> formData, HomeAnnotation annotation);
    }

    /**
     * Null until setOnSubmitButtonClickedListener is called; a valid submit then only hides the
     * keyboard.
     */
    private OnSubmitButtonClickedListener submitListener;

    public MortgageRequestView(Context context) {
        super(context);
        loadForm();
    }

    /**
     * Called on submit: the form is sent only when collectFormValues
     * does not return null, after the keyboard is closed.
     */
    @Override
    void submitForm(
        ViewGroup tableView, ProgressTextView button, String title, HomeAnnotation annotation)
    {
        Map<String, String> formValues = collectFormValues(tableView);
        if (formValues != null) {
            KeyboardUtils.hideKeyboard(button);
            // A null listener is skipped, so the form values are then dropped.
            if (submitListener != null) {
                submitListener.onSubmitClicked(button, formValues, annotation);
            }
        }
    }

    void loadForm() {
        addBundleViews(this, BrandConfig.getInstance().getParcelableList(
            "mraMortgageRequestFormList"), null);
    }

    public void setOnSubmitButtonClickedListener(OnSubmitButtonClickedListener listener) {
        submitListener = listener;
    }
}
