/*
 * Asks the user whether to apply an agent's branding, with the dialog's texts supplied by the
 * server. Starting the fragment runs AccountLoadTask, which sends the saved credentials and the
 * agent id to a brand-prompt endpoint and fills the title, message and buttons from its "confirm"
 * object, or declines when there is none. Tapping okay runs BrandUpdateTask to fetch a search
 * context for the agent; a non-null result is applied as the new brand and reported through
 * onAccepted. The cancel button, a cancelled dialog, a failed fetch and a cancelled task all
 * report onDeclined to the PromptListener.
 */
package com.aldevex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Agent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandPromptDialogFragment
		extends BaseDialogFragment {
	
	public static final String TAG = BrandPromptDialogFragment.class.getSimpleName();
    
	public static interface PromptListener {
		public void onAccepted();
		public void onDeclined();
	}
	
	private View view;
	/**
	 * Read back in createDialogView from the "agent_id" argument; a null agent is counted as the
	 * branding-removal case in the decline analytics.
	 */
	protected Agent agent;
	protected PromptListener listener;
	
	protected AccountLoadTask accountTask;
	protected BrandUpdateTask updateTask;
	
	public static BrandPromptDialogFragment newInstance(Agent agent, PromptListener listener) {
		BrandPromptDialogFragment f = new BrandPromptDialogFragment();
		f.setListener(listener);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("agent_id", agent);
		f.setArguments(bundle);
		
		return f;
	}
	
	/**
	 * Shows the progress view and hides the title, message and both buttons while loading, and
	 * does the reverse once loading ends; it does nothing before the view is inflated.
	 */
	protected void setLoading(boolean isLoading) {
		if(view == null) {
			return;
		}
		
		View progress = view.findViewById(ViewIds.prompt_progress);
		if(progress != null) {
			progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
		
		View title = view.findViewById(ViewIds.prompt_title);
		if(title != null) {
			title.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
		
		View message= view.findViewById(ViewIds.prompt_message);
		if(message != null) {
			message.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
		
		View okay = view.findViewById(ViewIds.prompt_button_okay);
		if(okay != null) {
			okay.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
		
		View cancel = view.findViewById(ViewIds.prompt_button_cancel);
		if(cancel != null) {
			cancel.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
	}
		
	protected void applyBrand(String brandId) {
		closeDialog();
		
		AgentBranding.updateBranding(agent, false);
		// Dashes become underscores before the brand id is applied, so "abc-def" is passed on as
		// "abc_def".
		brandId = brandId.replace("-", "_");
		AgentBranding.applyRole(brandId);
		
    	// The listener hears onAccepted only after the branding, role and search configuration
    	// have all been updated.
    	BaseApplication.getApp().processPropertySearchConfiguration(brandId, true);
    	
    	if(listener != null) {
    		listener.onAccepted();
    	}
	}
	
	protected void setCancelText(String cancel) {
		if(view != null) {
			TextView t = (TextView) view.findViewById(ViewIds.prompt_button_cancel);
			if(t != null) {
				t.setText(cancel);
			}
		}
	}
	
	protected void setMessageText(String text) {
		if(view != null) {
			TextView t = (TextView) view.findViewById(ViewIds.prompt_message);
			if(t != null) {
				t.setText(text);
			}
		}
	}
	
	protected void setOkayText(String okay) {
		if(view != null) {
			TextView t = (TextView) view.findViewById(ViewIds.prompt_button_okay);
			if(t != null) {
				t.setText(okay);
			}
		}
	}
	
	protected void setProgressText(String text) {
		if(view != null) {
			ProgressTextView p = (ProgressTextView) view.findViewById(ViewIds.prompt_progress);
			if(p != null) {
				p.showLoading(true, text);
			}
		}
	}
	
	protected void setTitleText(String title) {
		if(view != null) {
			TextView t = (TextView) view.findViewById(ViewIds.prompt_title);
			if(t != null) {
				t.setText(title);
			}
		}
	}
	

	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		// Both background tasks are stopped, so a late result cannot fill or apply anything after
		// the user has declined.
		TaskUtils.cancelIfRunning(accountTask, true);
		TaskUtils.cancelIfRunning(updateTask, true);
		
		if(listener != null) {
			listener.onDeclined();
		}
		
		HsAnalytics.trackCategoryActionLabel("agent branding", 
				agent == null ? "decline remove branded agent" : "decline brand to agent", 
						AgentBranding.describeAgent(agent));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A fresh AccountLoadTask runs every time the fragment starts.
		accountTask = new AccountLoadTask();
		accountTask.execute();
	}
	
	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}
	
	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(LayoutRes.fragment_brand_prompt_dialog, container);
		
		Bundle args = getArguments();
 		if(args != null) {
 			// The Agent parcelable is stored under the "agent_id" key by newInstance.
 			agent = (Agent) args.getParcelable("agent_id");
 		}
		
		if(view != null) {
			ProgressTextView p = (ProgressTextView) view.findViewById(ViewIds.prompt_progress);
			if(p != null) {
				// The dialog opens in its loading state until AccountLoadTask finishes.
				p.setIsLoading(true);
			}
			
			View v = view.findViewById(ViewIds.prompt_button_okay);
			if(v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A previous update still in flight is cancelled first, so repeated taps
						// never leave two updates running.
						TaskUtils.cancelIfRunning(updateTask, true);
						
						updateTask = new BrandUpdateTask();
						updateTask.execute();
					}
					
				});
			}
			
			v = view.findViewById(ViewIds.prompt_button_cancel);
			if(v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog dlg = getCurrentDialog();
						if(dlg != null) {
							// Calls onCancel directly so that the cancel button gets the same task
							// cleanup, decline callback and analytics as dismissing the dialog.
							onCancel(dlg);
						}
						closeDialog();
					}
				});
			}
			
		}
		
		return view;
	}
	
	public void setListener(PromptListener listener) {
		this.listener = listener;
	}
	
	class BrandUpdateTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				MlsApiService m = MlsApiService.getInstance();
				// IO or JSON failures yield null, and onPostExecute then treats that as a decline
				// instead of applying a brand.
				return m.fetchSearchContext(agent);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				applyBrand(result);
			} else {
				if(listener != null) {
					listener.onDeclined();
				}
			}
		}
		
		@Override
		public void onPreExecute() {
			setLoading(true);
			setProgressText("Updating your account...");
		}
		
		@Override
		protected void onCancelled(String result) {
			if(listener != null) {
				listener.onDeclined();
			}
		}
	}
	
	class AccountLoadTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected String[] doInBackground(Void... params) {
			String response = null;
			
			try {
				SharedPreferences prefs = BaseApplication.getPreferences();
				// Missing saved credentials are sent as empty strings, not left out.
				String email = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				
				Map<String,String> queryParams = new HashMap<String,String>();
				queryParams.put("email_address", email);
				queryParams.put("password", password);
				
				if(agent != null) {
					// The agent id is sent only when an agent is present.
					queryParams.put("agent_id", agent.getAgentId());
				}
				
				String url = BaseApplication.getBaseMraUrl() + "/account/brandprompt/" + BrandConfig.getInstance().getString("mraCustomerShortCode");
				
				BaseHttpService f = BaseHttpService.createForm();
				response = HttpUtils.readStream(f.get(url, queryParams));
				
				JSONObject res = new JSONObject(response);
				
				JSONObject ready = res.optJSONObject("confirm");
				// A missing or empty "confirm" object leaves the loop without a return value, so
				// null is returned and onPostExecute reports a decline.
				if(ready != null && ready.length() > 0) {
					String[] strs = new String[] { 
							ready.isNull("title") ? null : ready.optString("title"),
							ready.isNull("message") ? null : ready.optString("message"),
							ready.isNull("ok_button") ? null : ready.optString("ok_button"),
							ready.isNull("cancel_button") ? null : ready.optString("cancel_button")
					};
					
					return strs; // propagate to onPostExecute()
				}
				
			} catch (AldeVexException e) {
				e.printStackTrace();
				
			} catch (JSONException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// Texts are filled in before loading is switched off, so the dialog never shows its
			// placeholder labels.
			if(result != null) {
				if(result.length >= 4) {
					setTitleText(result[0]);
					setMessageText(result[1]);
					setOkayText(result[2]);
					setCancelText(result[3]);
				}
				
				setLoading(false);
				
			} else {
				if(listener != null) {
					listener.onDeclined();
				}
			}
		}
		
		@Override
		protected void onCancelled(String[] result) {
			if(listener != null) {
				listener.onDeclined();
			}
		}
	}

}
