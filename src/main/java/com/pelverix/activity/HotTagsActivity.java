/*
 * Loads the hot tag list once in onCreate behind a progress dialog, shows each tag's name in a
 * TagsView, and opens that tag's book list on tap. The loaded items are kept in tags, so a click
 * position maps back to the item whose name was shown at that index.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.view.View;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookTagListItem;
import com.pelverix.task.HotTagsTask;
import com.pelverix.widget.tagview.TagsView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class HotTagsActivity extends SupperActivity implements TagsView.OnTagClickListener {


    @InjectView(R.id.act_hot_tags_view)
    TagsView tagsView;

    /**
     * Null until a non-empty list loads; onTagClick relies on its order matching the shown names.
     */
    private List<BookTagListItem> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagsView.setTagStyleModel(1);
        tagsView.setOnTagClickListener(this);
        loadHotTags();
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("热门标签");
    }

    private void loadHotTags() {

        HotTagsTask hotTagsTask = new HotTagsTask(this) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                HotTagsActivity.this.showProgressDialog("");
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                // The result is cast unchecked to a list of BookTagListItem.
                handleTags((List<BookTagListItem>) result);
            }

            protected void handleTags(List<BookTagListItem> tagItems) throws Exception {
                super.onSuccess(tagItems);
                // An empty or missing result leaves tags null, so every later click is ignored.
                if (tagItems == null || tagItems.size() == 0) {
                    return;
                }
                HotTagsActivity.this.tags = tagItems;
                // Names are collected in the same order as tagItems, so view index i matches
                // tags.get(i).
                List<String> tagNames = new ArrayList<>();
                for (int i = 0; i < tagItems.size(); i++) {
                    tagNames.add(i, tagItems.get(i).getTagName());
                }
                tagsView.addTagViews(tagNames);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Closes the dialog opened in onPreExecute.
                HotTagsActivity.this.closeProgressDialog();
            }
        };
        hotTagsTask.execute();
    }

    @Override
    public void onTagClick(View view, int position) {
        // Ignores clicks before a list has loaded or at a position past its end.
        if (tags == null || tags.size() == 0 || position >= tags.size()) {
            return;
        }
        startActivity(BookListActivity.tagIntent(HotTagsActivity.this, tags.get(position)));
    }

    @Override
    protected int getContentView() {
        return R.layout.act_hot_tags;
    }
}
