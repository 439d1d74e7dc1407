/*
 * Shows a full-screen popup for picking a country code, with a scrollable list, a letter guide for
 * jumping to sections, and a search panel that filters entries by substring. The constructor
 * builds every view and the PopupWindow at once through initViews, so show can be called right
 * after create. After release drops the window, show and dismiss do nothing. Taps on either list
 * go to onItemClick, which closes the popup and passes the chosen code and name to the registered
 * listener. A shared Handler schedules hiding of the letter overlay, and release cancels that
 * pending task.
 */
package com.pelverix.widget;

import commonutil.StringUtil;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.adapter.CountryCodeListAdapter;
import com.pelverix.adapter.PopSearchCountryAdapter;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

public class CountryCodePopup implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final Context context;

    private CountryCodePopup instance;

    private PopupWindow popupWindow;

    private View contentView;

    private LayoutInflater inflater;

    private View backButton;

    private ListView countryList;

    private TextView overlayText;

    private TextView alphaIndicator;

    private ListViewGuidePop letterGuide;

    private OnCountrySelectedListener listener;

    private CountryCodeListAdapter countryAdapter;

    /**
     * A single reusable task, so a new letter touch can cancel the pending hide before posting it
     * again.
     */
    private HideOverlayTask hideOverlayTask = new HideOverlayTask();

    /**
     * Bound to the looper of the thread that constructs the popup; it runs the overlay-hiding
     * task.
     */
    private Handler handler = new Handler();

    private PopSearchCountryAdapter searchAdapter;

    private View searchButton;

    private View searchLayout;

    private View searchCancelButton;

    private EditText searchEdit;

    private ListView searchResultList;

    /**
     * Reused buffer of matches; the same list object is handed to the search adapter on each
     * filter and on reset.
     */
    private List<String> searchResults;

    /**
     * Only serves as the parent view for showAtLocation; the popup is centred on screen, not
     * placed next to it.
     */
    private View anchorView;

    public static CountryCodePopup create(Context context, View anchorView) {
        return new CountryCodePopup(context, anchorView);
    }

    public CountryCodePopup(Context context, View anchorView) {
        this.popupWindow = null;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.anchorView = anchorView;
        this.searchResults = new ArrayList<>();
        this.initViews();
    }

    public void show() {
        if (popupWindow != null) {
            // Gravity.CENTER with zero offsets centres the window, and since it is FILL_PARENT in
            // both directions it covers the screen.
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
            popupWindow.update();
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Cancels the pending overlay hide first, so the task cannot fire after release, then
     * dismisses the window and drops the window and adapter references.
     */
    public void release() {
        handler.removeCallbacks(hideOverlayTask);
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

            if (countryAdapter != null) {
                countryAdapter = null;
            }

            if (searchAdapter != null) {
                searchAdapter = null;
            }

            popupWindow = null;
        }

        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The popup closes before the selection is read, so the listener is always called with the
        // popup already dismissed.
        dismiss();
        String code = null;
        String name = null;

        // The clicked list is told apart by its adapter's type, but the values are read from the
        // popup's own adapter fields.
        if (adapterView.getAdapter() instanceof CountryCodeListAdapter) {
            // the adapter's getSectionLetter gives the digits, getCountryCodeAt the name
            code = countryAdapter.getSectionLetter(position);
            name = countryAdapter.getCountryCodeAt(position);
        }
        else if (adapterView.getAdapter() instanceof PopSearchCountryAdapter) {
            code = searchAdapter.getCountryCode(position);
            name = searchAdapter.getCountryName(position);
            // A search pick also collapses the search panel, clears the query and hides the
            // keyboard, whether or not a listener is set.
            resetSearch();
        }

        if (listener == null) {
            return;
        }

        // A selection is reported only when both values are non-empty per StringUtil.isEmpty;
        // otherwise the click just closes the popup.
        if (!StringUtil.isEmpty(code) && !StringUtil.isEmpty(name)) {
            listener.onCountrySelected(code, name);
        }
    }

    public void setListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        countryAdapter = new CountryCodeListAdapter(context);
        searchAdapter = new PopSearchCountryAdapter(context);
        contentView = inflater.inflate(R.layout.popup_country_code, null);
        backButton = contentView.findViewById(R.id.popup_country_code_bar_left);
        searchButton = contentView.findViewById(R.id.popup_country_code_go_search);
        alphaIndicator = (TextView) contentView.findViewById(R.id.popup_country_code_out_alpha);
        countryList = (ListView) contentView.findViewById(R.id.popup_country_code_country_list);
        letterGuide = (ListViewGuidePop) contentView.findViewById(R.id.popup_country_code_country_guide);
        overlayText = (TextView) contentView.findViewById(R.id.popup_country_code_overlay);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(this);
        searchLayout = contentView.findViewById(R.id.popup_country_code_search_layout);
        searchCancelButton = contentView.findViewById(R.id.popup_country_code_input_search_cancel);
        searchEdit = (EditText) contentView.findViewById(R.id.popup_country_code_input_search_edit);
        searchResultList = (ListView) contentView.findViewById(R.id.popup_country_code_input_search_list);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);

        // These are read from the adapter created above and captured by the text watcher. The loop
        // below runs up to count, so the array must hold at least count entries.
        final String[] countryCodes = countryAdapter.getCountryCodes();
        final int      count        = countryAdapter.getCount();
        // Filters the entries containing the typed text into the search result list
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Empty text leaves the previous results in place; resetSearch clears them itself
                // before emptying the field.
                if (text != null && text.length() > 0) {
                    searchResults.clear();
                    for (int i = 0; i < count; ++i) {
                        String code = countryCodes[i];
                        // Matching is a case-sensitive substring test: typing "1" keeps every
                        // entry whose text contains the character 1, in array order.
                        if (code.contains(text)) {
                            searchResults.add(code);
                        }
                    }
                    searchAdapter.setItems(searchResults);
                }
            }
        });

        countryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The first visible position is mapped to its section, then to that section's
                // text, then to its initial, so the indicator tracks the top row while scrolling.
                alphaIndicator.setText(countryAdapter.toInitial(countryAdapter.getCountryText(countryAdapter.getSectionForPosition(i))));
            }
        });
        letterGuide.setOnTouchingLetterChangedListener(new LetterTouchHandler());
        countryAdapter = new CountryCodeListAdapter(context);
        countryList.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        // The last argument makes the window focusable, so the search EditText can take keyboard
        // input inside the popup.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        // Resizing for soft input keeps the search result list above the keyboard instead of under
        // it.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A non-null background drawable, even one wrapping no bitmap, lets PopupWindow handle the
        // back key and outside touches on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap)null));
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            dismiss();
        }
        else if (view == searchButton) {
            searchLayout.setVisibility(View.VISIBLE);
            // The keyboard is opened only in searchAnimListener's onAnimationEnd, after the
            // fade-in has finished.
            ViewAnimations.fadeIn(searchLayout, searchAnimListener);
        }
        else if (view == searchCancelButton) {
            resetSearch();
        }
        else if (view == searchLayout) {
            // Tapping the search layout's own area, outside its child views, also cancels the
            // search.
            resetSearch();
        }
    }

    /**
     * Returns the search panel to idle: hidden, no results, empty query and keyboard closed.
     * Because the list is cleared before setText, the watcher's skip of empty text leaves no stale
     * matches.
     */
    private void resetSearch() {
        searchLayout.setVisibility(View.GONE);
        searchResults.clear();
        searchAdapter.setItems(searchResults);
        searchEdit.setText("");
        KeyBoardManager.getInstance(context).hideSoftInputFromView(searchEdit);
    }

    private Animator.AnimatorListener searchAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Focus is requested first so that the keyboard opens for this field.
            searchEdit.requestFocus();
            KeyBoardManager.getInstance(context).showSoftInput(searchEdit);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    /**
     * Receives the code and country name of a picked entry; it is called only when both are
     * non-empty.
     */
    public interface OnCountrySelectedListener {

        public void onCountrySelected(final String code, final String country);
    }


    private class LetterTouchHandler implements ListViewGuidePop.OnLetterTouchListener {

        @Override
        public void onLetterSelected(String letter) {
            // Letters missing from the section map are ignored, so touching a letter with no
            // entries neither scrolls nor shows the overlay.
            if (countryAdapter.getSectionIndexMap().get(letter) != null) {
                int offset = countryAdapter.getSectionIndexMap().get(letter);
                countryList.setSelection(offset);
                overlayText.setText(letter);
                overlayText.setVisibility(View.VISIBLE);
                // Removing the pending hide before posting again makes each touch restart the full
                // delay, so sliding across letters keeps the overlay visible until the delay
                // passes after the last one.
                handler.removeCallbacks(hideOverlayTask);
                // Hide the letter overlay after two seconds
                handler.postDelayed(hideOverlayTask, 2000);
            }
        }
    }

    /**
     * Posted by LetterTouchHandler and cancelled by release; it runs on the handler's thread and
     * only hides the overlay.
     */
    private class HideOverlayTask implements Runnable {

        @Override
        public void run() {
            overlayText.setVisibility(View.GONE);
        }
    }
}
