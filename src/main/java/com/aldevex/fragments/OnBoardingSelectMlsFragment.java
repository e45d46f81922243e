/*
 * Opens the MLS picker with a showTitle argument, and adds hideKeyboardOnSelect, which asks
 * ViewUtils to hide the keyboard for the inherited searchView with a delay of zero.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.util.ViewUtils;

public class OnBoardingSelectMlsFragment extends SelectMlsFragment {

    public static OnBoardingSelectMlsFragment newInstance(boolean showTitle){
        Bundle params = new Bundle();
        params.putBoolean("showTitle", showTitle);
        OnBoardingSelectMlsFragment fragment = new OnBoardingSelectMlsFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public void hideKeyboardOnSelect(){
        ViewUtils.toggleKeyboardDelayed(getActivity(), searchView, false, 0);
    }
}
