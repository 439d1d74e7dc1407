package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SuperFragment;

import roboguice.inject.InjectView;

/**
 * The page of a channel that the book city cannot show; it names the channel ("_err_msg_").
 */
public class ErrorFragment extends SuperFragment {

    @InjectView(R.id.fg_error_msg)
    TextView msgView;

    @Override
    protected int getContentView() {
        return R.layout.fg_error;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            msgView.setText(getArguments().getString("_err_msg_"));
        }
    }
}
