/*
 * Lets the user name the current search criteria, save them to the server, and then see either a
 * success panel or an error panel in place of the form. newInstance packs the criteria and source
 * into arguments, which onCreate reads back. createDialogView pre-fills the name, keeps the save
 * button's enabled state in step with validation, and on save starts SaveSearchTask. That task
 * calls the saved-search HTTP API off the main thread and reports back through a weak reference to
 * onSaveSuccess or onSaveError. On success the criteria are marked saved, any registered listener
 * receives the new id, and analytics events are sent.
 */
package com.aldevex.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.analytics.HsAnalytics
import com.aldevex.analytics.SegmentEvent
import com.aldevex.config.BrandConfig
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.SavedSearchHttpApi
import com.aldevex.http.SavedSearchHttpApi.SavedSearchStatus
import com.aldevex.util.KeyboardUtils
import com.aldevex.util.derivedDescription
import com.aldevex.widgets.ProgressButton
import java.io.IOException
import java.lang.ref.WeakReference
import timber.log.Timber

class SaveSearchDialogFragment : BaseDialogFragment() {
    private var nameInputLayout: TextInputLayout? = null
    private var nameTextView: TextView? = null
    private var saveButton: ProgressButton? = null
    private var formContainer: ViewGroup? = null
    private var successContainer: ViewGroup? = null
    private var errorContainer: ViewGroup? = null

    /**
     * Optional; if it is never set, a successful save only changes the dialog's own panels.
     */
    private var onSearchSavedListener: OnSearchSavedListener? = null
    private var searchCriteria: FilterCriteria? = null
    /**
     * Passed to analytics on success; saving is skipped entirely when it is null.
     */
    private var savedSearchSource: String? = null

    override fun getDialogTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // These keys must match the ones newInstance writes.
            searchCriteria = args.getParcelable("searchCriteria")
            savedSearchSource = args.getString("searchSource")
        }
    }

    fun setOnSearchSavedListener(listener: OnSearchSavedListener) {
        onSearchSavedListener = listener
    }

    override fun createDialogView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialogView = inflater.inflate(R.layout.fragment_save_search_dialog, container, false)

        formContainer = dialogView.findViewById<ViewGroup>(R.id.form_container)
        successContainer = dialogView.findViewById<ViewGroup>(R.id.success_container)
        errorContainer = dialogView.findViewById<ViewGroup>(R.id.error_container)

        nameInputLayout = dialogView.findViewById(R.id.search_name_wrapper)
        nameTextView = dialogView.findViewById(R.id.saved_search_name)
        if (nameTextView != null) {
            // After every edit the save button is enabled only while validateInputFields passes,
            // and that call also shows or clears the empty-name error as the user types.
            nameTextView!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (saveButton != null) {
                        saveButton!!.setEnabled(validateInputFields())
                    }
                }
            })
        }
        if (nameTextView != null) {
            val searchName: String?
            val ctx = context
            if (ctx != null) {
                // The elvis covers both a null criteria and a null derived description, so either
                // case falls back to the default name.
                searchName = searchCriteria?.let { it.derivedDescription(ctx) }
                    ?: getString(R.string.saved_search_name_default)
            } else {
                searchName = getString(R.string.saved_search_name_default)
            }
            nameTextView!!.setText(searchName)
        }

        saveButton = dialogView.findViewById<ProgressButton>(R.id.btn_save)

        if (saveButton != null) {
            saveButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (validateInputFields()) {
                        // The pre-fill above runs before saveButton is assigned, so the watcher
                        // does not set the button's state for it. Checking again here keeps a
                        // blank or over-long name from being sent.
                        saveSearch(nameTextView?.getText().toString())
                    }
                }
            })
        }

        val successTextView = dialogView.findViewById<TextView>(R.id.success_message)
        if (successTextView != null) {
            val successText: String?
            successText = if (BaseApplication.isTablet) {
                BrandConfig.getInstance().getString("mraSavedSearchConfirmationTablet")
            } else {
                BrandConfig.getInstance().getString("mraSavedSearchConfirmationPhone")
            }
            if (!TextUtils.isEmpty(successText)) {
                successTextView.setText(successText)
            }
        }

        // Cancel, done and dismiss all do the same thing, closing the dialog whichever panel is
        // showing.
        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@SaveSearchDialogFragment.dismissDialog()
            }
        })

        dialogView.findViewById<View>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@SaveSearchDialogFragment.dismissDialog()
            }
        })

        dialogView.findViewById<View>(R.id.btn_dismiss).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@SaveSearchDialogFragment.dismissDialog()
            }
        })

        return dialogView
    }

    override fun getTitleResId(): Int {
        return 0
    }

    /**
     * Returns true only for a non-blank name of at most 255 characters, and returns false when
     * there is no text view. For example, "   " sets the empty-name error and returns false, and
     * "Homes" clears the error and returns true. A 300-character name returns false through the
     * early return, which leaves whatever error state was already showing.
     */
    private fun validateInputFields(): Boolean {
        var errorText: String? = null
        var isValid = false

        val name = nameTextView?.getText()?.toString()
        if (name != null) {
            if (name.isBlank()) {
                errorText = getString(R.string.save_search_empty_name_error)
            } else if (name.length > 255) {
                // Show no error for this, but don't allow saving
                return false
            }

            nameInputLayout?.setErrorEnabled(errorText != null)
            nameInputLayout?.setError(errorText)
            isValid = errorText == null
        }

        return isValid
    }

    private fun saveSearch(searchName: String) {
        // The button stays in its loading state until a result swaps the form panel out.
        KeyboardUtils.hideKeyboard(view)
        if (saveButton != null) {
            saveButton!!.setLoadingState(true, getString(R.string.save_search_progress))
        }

        val source = savedSearchSource
        val criteria = searchCriteria
        // The task starts only when both arguments were supplied; otherwise nothing further
        // happens after the loading state is set.
        if (source != null && criteria != null) {
            SaveSearchTask(searchName, source, criteria, this).execute()
        }
    }

    private fun onSaveSuccess(searchId: String) {
        // This changes the same criteria object that was read from the arguments.
        searchCriteria?.setSaved(true)
        showSuccessMessage()

        onSearchSavedListener?.onSearchSaved(searchId)
    }

    private fun onSaveError() {
        showErrorMessage()
    }

    private fun showSuccessMessage() {
        // Exactly one of the three containers is visible at a time. The form is hidden after
        // either outcome, so a failed save cannot be retried from this dialog.
        formContainer?.setVisibility(View.GONE)
        successContainer?.setVisibility(View.VISIBLE)
        errorContainer?.setVisibility(View.GONE)
    }

    private fun showErrorMessage() {
        formContainer?.setVisibility(View.GONE)
        successContainer?.setVisibility(View.GONE)
        errorContainer?.setVisibility(View.VISIBLE)
    }

    interface OnSearchSavedListener {
        fun onSearchSaved(searchId: String)
    }

    /**
     * Takes copies of the values it needs up front, and holds the fragment only weakly so a
     * dismissed dialog can be collected while the request runs.
     */
    private class SaveSearchTask(
        private val searchName: String,
        private val searchSource: String,
        private val filterCriteria: FilterCriteria,
        fragment: SaveSearchDialogFragment
    ) :
        AsyncTask<Void?, Void?, SavedSearchStatus?>() {
        private val fragmentRef: WeakReference<SaveSearchDialogFragment>

        init {
            fragmentRef = WeakReference<SaveSearchDialogFragment>(fragment)
        }

        /**
         * Both API and I/O exceptions are logged and turned into null, which onPostExecute treats
         * as a failure.
         */
        protected override fun doInBackground(vararg params: Void?): SavedSearchStatus? {
            try {
                return SavedSearchHttpApi().save(searchName, filterCriteria)
            } catch (mrae: AldeVexException) {
                Timber.d(mrae, "Exception saving search: " + searchName)
            } catch (ioe: IOException) {
                Timber.d(ioe, "Exception saving search: " + searchName)
            }
            return null
        }

        override fun onPostExecute(status: SavedSearchStatus?) {
            val fragment = fragmentRef.get()
            // If the fragment has already been collected, the result is dropped, and no analytics
            // are sent either.
            if (fragment == null) {
                return
            }

            // Any status string other than exactly "success" counts as a failure, just like a null
            // result.
            if (status == null || "success" != status.status) {
                Timber.d("Error saving search:" + searchName)
                fragment.onSaveError()
                return
            }

            val searchId = status.searchId
            fragment.onSaveSuccess(searchId)

            // The map is keyed by "name" with the search name as the value.
            val details = mapOf("name" to searchName)
            // Analytics are recorded only after the fragment has been updated for a successful
            // save.
            HsAnalytics.trackEvent("search", "add saved search", searchSource, null, details)
            HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect Search Saved"))
        }
    }

    companion object {
        private val TAG: String =
            SaveSearchDialogFragment::class.java.getSimpleName()

        @JvmStatic
        fun newInstance(searchCriteria: FilterCriteria, source: String): SaveSearchDialogFragment {
            val fragment = SaveSearchDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("searchCriteria", searchCriteria)
            bundle.putString("searchSource", source)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
