/*
 * Lists the VIP area's categories, fetched with a BookLibraryCategoryTask on create and again on a
 * retry click. A non-empty result is narrowed to the categories with ids 1, 2 and 22. These are
 * reordered so the one matching the last sent hobby tag comes first, then marked as VIP and added
 * to the adapter. An empty result shows the empty view inside the container, and a failure shows
 * the error view there.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.BookLibCategoryAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.HobbyCategory;
import com.pelverix.task.BookLibraryCategoryTask;
import com.pelverix.util.AppPreferences;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * vip专区分类
 */
public class VIPExclusiveCategoryActivity extends SupperActivity {

    @InjectView(R.id.fg_book_list_only_lv_2)
    private ListView listView;

    @InjectView(R.id.g_book_list_only_lv_container)
    private LinearLayout container;

    /**
     * Created in onCreate before the first load; sortCategories adds rows to it and then notifies
     * it.
     */
    private BookLibCategoryAdapter categoryAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryAdapter = new BookLibCategoryAdapter(this);
        listView.setAdapter(categoryAdapter);
        loadCategories();
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("VIP专区-分类");
        return actionBarConfig;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_only_2;
    }

    @Override
    protected void onRetryClick() {
        loadCategories();
    }

    private void loadCategories() {

        new BookLibraryCategoryTask(this) {

            @Override
            protected void onSuccess(Object arg0) throws Exception {
                showCategories((List<HobbyCategory>) arg0);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                VIPExclusiveCategoryActivity.this.showProgressDialog("加载中...");
            }


            protected void showCategories(List<HobbyCategory> hobbyCategories) throws Exception {
                super.onSuccess(hobbyCategories);
                // Any error view from an earlier failed load is removed before the result is
                // shown.
                VIPExclusiveCategoryActivity.this.removeErrorView();
                if (hobbyCategories == null || hobbyCategories.size() == 0) {
                    VIPExclusiveCategoryActivity.this.showEmptyView(VIPExclusiveCategoryActivity.this.container);
                } else {
                    VIPExclusiveCategoryActivity.this.sortCategories(hobbyCategories);
                }
            }


            @Override
            protected void onException(Exception exception) throws RuntimeException {
                super.onException(exception);
                VIPExclusiveCategoryActivity.this.showErrorView(VIPExclusiveCategoryActivity.this.container,
                        exception);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                VIPExclusiveCategoryActivity.this.closeProgressDialog();
            }
        }.execute();

    }


    private void sortCategories(List<HobbyCategory> hobbyCategories) {
        // A null or empty result adds nothing to the adapter.
        if (hobbyCategories != null && hobbyCategories.size() > 0) {
            // A stored tag of 0 or less falls back to 2, so with no history the order is 2, 1, 22.
            int lastTag = AppPreferences.getHobbyLastSendTagId();
            lastTag = lastTag > 0 ? lastTag : 2;
            HobbyCategory vipMale = null;
            HobbyCategory vipFemale = null;
            HobbyCategory vipOther = null;
            // Only ids 1, 2 and 22 are kept. If two categories share an id the later one wins, and
            // every other category is dropped when the list is cleared.
            for (HobbyCategory hobbyCategory : hobbyCategories) {
                int id = hobbyCategory.getHobbyIdByTypename();
                if (id == 1) {
                    vipMale = hobbyCategory;
                }
                if (id == 2) {
                    vipFemale = hobbyCategory;
                }
                if (id == 22) {
                    vipOther = hobbyCategory;
                }
            }
            // The caller's list is reused and refilled in place, so the list passed in ends up
            // holding only the reordered categories.
            hobbyCategories.clear();
            // The last tag's category goes first: tag 1 gives 1, 2, 22; tag 22 gives 22, 2, 1; tag
            // 2 or any other value gives 2, 1, 22.
            switch (lastTag) {
                case 2:
                    insertCategory(hobbyCategories, 0, vipFemale);
                    insertCategory(hobbyCategories, 1, vipMale);
                    insertCategory(hobbyCategories, 2, vipOther);
                    break;
                case 1:
                    insertCategory(hobbyCategories, 0, vipMale);
                    insertCategory(hobbyCategories, 1, vipFemale);
                    insertCategory(hobbyCategories, 2, vipOther);
                    break;
                case 22:
                    insertCategory(hobbyCategories, 0, vipOther);
                    insertCategory(hobbyCategories, 1, vipFemale);
                    insertCategory(hobbyCategories, 2, vipMale);
                    break;
                default:
                    insertCategory(hobbyCategories, 0, vipFemale);
                    insertCategory(hobbyCategories, 1, vipMale);
                    insertCategory(hobbyCategories, 2, vipOther);
                    break;
            }

            for (HobbyCategory hobbyCategory : hobbyCategories) {
                // Each kept category is marked VIP before it is handed to the adapter.
                hobbyCategory.setVip(true);
                categoryAdapter.addCategory(hobbyCategory, null);
            }
            categoryAdapter.notifyDataSetChanged();
        }
    }

    private void insertCategory(List<HobbyCategory> hobbyCategories, int index, HobbyCategory toInsert) {
        // A category missing from the result is skipped, and the index is clamped to the list size
        // so later inserts still work. For example, with no id-2 category, tag 2 puts id 1 at
        // index 0 and id 22 at index 1.
        if (toInsert == null) return;
        int size = hobbyCategories.size();
        index = index > size ? size : index;
        hobbyCategories.add(index, toInsert);
    }
}
