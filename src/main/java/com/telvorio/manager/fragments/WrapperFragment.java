/*
 * Hosts an EvaluatorDetailsFragment inside its own frame layout. A new inner fragment is swapped
 * in only on first creation, so after recreation the restored one is kept. getInnerFrag returns
 * whatever currently fills R.id.frame.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvorio.manager.R;

public class WrapperFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_frame, container, false);

        if (savedInstanceState == null) {
            doSwap();
        }

        return v;
    }

    public void doSwap() {
        // Uses the same fragment manager as this fragment; commitAllowingStateLoss lets the swap
        // run after state is saved, but the swap is then lost on restore.
        getFragmentManager().beginTransaction()
                .replace(R.id.frame, new EvaluatorDetailsFragment())
                .commitAllowingStateLoss();
    }

    public EvaluatorDetailsFragment getInnerFrag() {
        // Returns null until the asynchronous commit in doSwap has run, and the cast throws if
        // another fragment type fills the frame.
        return (EvaluatorDetailsFragment) getFragmentManager().findFragmentById(R.id.frame);
    }
}
