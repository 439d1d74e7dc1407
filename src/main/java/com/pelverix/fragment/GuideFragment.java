/*
 * Shows one guide page's position as "index/total" and shows the start button only on the last
 * page. A click on that button finishes the host activity.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SuperFragment;

import roboguice.inject.InjectView;

/**
 * One page of the guide: page "index" of "total_count"; the last page's button closes the guide.
 */
public class GuideFragment extends SuperFragment implements View.OnClickListener {

    @InjectView(R.id.fg_guide_index)
    TextView indexView;

    @InjectView(R.id.fg_guide_start)
    Button startButton;

    @Override
    protected int getContentView() {
        return R.layout.fg_guide;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, or without these keys, both values default to 1, so the page counts
        // as the last one.
        int index = args == null ? 1 : args.getInt("index", 1);
        int total = args == null ? 1 : args.getInt("total_count", 1);
        indexView.setText(index + "/" + total);
        // index >= total also covers an index past the total.
        startButton.setVisibility(index >= total ? View.VISIBLE : View.GONE);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getActivity() is null once the fragment is detached, so the click then does nothing.
        if (v == startButton && getActivity() != null) {
            getActivity().finish();
        }
    }
}
