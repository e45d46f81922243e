/*
 * Dialog that offers sign-in, registration or cancel, and reports the outcome by posting the
 * AccountEvent it was created with as a sticky bus event. newInstance stores the event and an
 * optional message in the arguments, onCreate loads them, and createDialogView inflates the
 * layout, wires the buttons and shows the message. The sign-in and register dialogs get this
 * fragment as their listener, so their outcome arrives in onLoginResult, which sets result 1;
 * cancelling an event of type 2 sets result 2 instead.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.util.AccountUtils;

public class AccountDialogFragment extends BaseDialogFragment implements AccountUtils.LoginListener {

	public final static String TAG = AccountDialogFragment.class.getSimpleName();

	protected View view;
	/**
	 * Read back from the "eventObject" argument in onCreate; the button handlers and callbacks
	 * below read it.
	 */
	private AccountEvent event;
	private String message;

	@Override
	public int getTitleResId() {
		return StringResources.login_register;
	}

	protected void loadEvent() {
		if (getArguments() != null) {
			event = getArguments().getParcelable("eventObject");
		}
	}

	public static AccountDialogFragment newInstance(AccountEvent event) {
		return newInstance(event, null);
	}

	protected void loadMessage() {
		if (getArguments() != null) {
			message = getArguments().getString("message");
		}
	}

	public void onCancelClicked() {
		// Only type 2 events report a cancellation; for other types the dialog just closes without
		// posting anything.
		if (event.getEventType() == 2) {
			event.setResult(2);
			// post cancel result on bus
			PushEventBus.postSticky(event);
		}
		// hide dialog
		onErrorDismissed();
	}

	protected void bindButtons() {

		if (view != null) {

			View loginButton = view.findViewById(ViewIds.btn_account_login);
			if (loginButton != null) {
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSignIn();
					}
				});
			}

			View registerButton = view.findViewById(ViewIds.btn_account_register);
			if (registerButton != null) {
				registerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openRegister();
					}
				});
			}

			View cancelButton = view.findViewById(ViewIds.btn_account_login_cancel);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onCancelClicked();

					}
				});
			}
		}
	}

	protected void openSignIn() {

		// Passing this as the listener routes the sign-in outcome back to onLoginResult.
		SignInDialogFragment loginDlgFragment = SignInDialogFragment.newInstanceWithListener(this);
		FragmentNavigator.showDialog(getFragmentManager(), loginDlgFragment);
	}

	protected void openRegister() {

		RegisterDialogFragment registerDialogFragment = RegisterDialogFragment.createWithListener(this);
		FragmentNavigator.showDialog(getFragmentManager(), registerDialogFragment);
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);

		// Covers cancelling the dialog itself, such as with the back button, and posts the same
		// result as the cancel button but does not call onErrorDismissed.
		if (event.getEventType() == 2) {
			event.setResult(2);
			// post cancel result on bus
			PushEventBus.postSticky(event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		loadEvent();
		loadMessage();
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	public static AccountDialogFragment newInstance(AccountEvent event, String msg) {

		AccountDialogFragment dlg = new AccountDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable("eventObject", event);

		// Leaving the key out makes loadMessage read null, so createDialogView keeps the layout's
		// own login text.
		if (msg != null) {
			args.putString("message", msg);
		}

		dlg.setArguments(args);
		// A retained instance keeps event, message and view across configuration changes instead
		// of running onCreate again to reload them.
		dlg.setRetainInstance(true);
		return dlg;
	}

	@Override
	public void onLoginResult(boolean receivedLogin, boolean wasSignIn) {
		if (event != null) {
			// Result is 1 whether or not a login was received, so subscribers tell the two cases
			// apart only through handled.
			event.setResult(1);
			/*
			 * mark the event handled unless a login was received
			 */
			event.setHandled(!receivedLogin);

			// post result on bus
			PushEventBus.postSticky(event);
		}

		// close dialog
		onErrorDismissed();
	}

	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(LayoutRes.dialog_account_login, container, false);

		bindButtons();

		/*
		 * set message payload, if any
		 */
		if (message != null) {
			TextView login_text = (TextView) view.findViewById(ViewIds.account_login_text);

			if (login_text != null) {
				login_text.setText(message);
			}
		}

		return view;
	}
}
