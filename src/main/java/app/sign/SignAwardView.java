/*
 * Builds and drives an overlay that shows the coupon count earned by signing in. When the
 * presenter supplies at least three recommended books, it also shows up to six of them in a grid
 * with an add-all-to-shelf button. The SignPresenter passed to bind supplies the activity, the
 * award data and the tracking-record builders, and most methods return early until it is bound.
 * The usual order is create, getView to attach, bind, then show. The add-all button fetches books
 * by id, saves them with SaveBooksTask2, and moves the button between its enabled and disabled
 * states as each task ends.
 */
package app.sign;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.adapter.SignAwardRecommendAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.task.BooksByIdsTask;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.task.specialbook.BuiltInBookCheckTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.yc.mxxs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bookmodel.BookSummary;
import app.stats.StatUploader;
import app.stats.TimedCode;
import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;
import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

/**
 * 签到奖励view，附带推荐书籍
 */
public class SignAwardView implements View.OnClickListener, FamiliarRecyclerView.OnItemClickListener {

    /**
     * Set only by bind and null until then, which makes isActive false and turns most methods into
     * no-ops.
     */
    private SignPresenter signData;

    private View rootView, contentView, recommendLayout;
    private LinearLayout numberLayout;
    private TextView couponNumberView, beanNumberView, changeButton;
    private ImageView lightView, closeButton;
    private RelativeLayout topLayout;

    private FamiliarRecyclerView recommendRecycler;

    /**
     * 250dp converted to pixels in initViews; bind applies it as the top section's width.
     */
    private int topLayoutWidth;

    private SignAwardRecommendAdapter recommendAdapter;

    /**
     * Ids of the books that updateRecommend placed in the adapter, in display order. It stays null
     * until the first rebuild and is reused by show and reload for the shelf check.
     */
    private List<String> bookIds;

    /**
     * Latest list from getAwardConfigs; show logs one view record per entry, including any beyond
     * the six displayed.
     */
    private List<BookSummary> recommendBooks;

    private Animator showAnimator, hideAnimator;

    /**
     * Inflates the layout at once, so the context must be able to inflate views; the view starts
     * hidden.
     */
    public static SignAwardView create(Context context) {
        return new SignAwardView(context);
    }

    private SignAwardView(Context context) {
        initViews(context);
    }

    /**
     * Looks up each child view and wires the root, close and change views to onClick; the root
     * starts GONE so that show decides when it appears.
     */
    private void initViews(Context context) {
        rootView = View.inflate(context, R.layout.sign_award_layout, null);
        contentView = rootView.findViewById(R.id.sign_award_content);
        recommendLayout = rootView.findViewById(R.id.sign_award_recommend_layout);
        numberLayout = (LinearLayout) rootView.findViewById(R.id.sign_award_number_layout);
        couponNumberView = (TextView) rootView.findViewById(R.id.sign_award_coupon_number);
        beanNumberView = (TextView) rootView.findViewById(R.id.sign_award_bean_number);
        changeButton = (TextView) rootView.findViewById(R.id.sign_award_change_btn);
        lightView = (ImageView) rootView.findViewById(R.id.sign_award_lightting);
        closeButton = (ImageView) rootView.findViewById(R.id.sign_award_close);
        topLayout = (RelativeLayout) rootView.findViewById(R.id.sign_award_top_layout);
        recommendRecycler = (FamiliarRecyclerView) rootView.findViewById(R.id.sign_award_recommend_recycler);

        // Taps on the root also reach onClick but match neither button, so they are consumed
        // without effect.
        rootView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);

        rootView.setVisibility(View.GONE);

        // For example, at density 3.0 this gives 750px.
        topLayoutWidth = DensityUtil.dip2px(context, 250);
        // Paired with trackPause, which reports onPause for this same object.
        PageTracker.onResume(this);
    }

    /**
     * Inflates again only when rootView is null; the constructor has already inflated, so this
     * normally returns the existing root.
     */
    public View getView() {
        if (rootView == null) {
            initViews(signData.getActivity());
        }
        return rootView;
    }

    /**
     * 再次检查推荐书籍状态
     */
    public void reload() {
        // Reruns the shelf check on the ids from the last adapter rebuild and restarts page
        // tracking.
        fetchAndAddBooks(bookIds);
        PageTracker.onResume(this);
    }

    /**
     * 更新推荐书籍数量和布局
     */
    private void updateRecommend() {
        if (!isActive()) {
            return;
        }

        recommendBooks = signData.getAwardConfigs();

        LinearLayout.LayoutParams recommendLayoutParams = (LinearLayout.LayoutParams) recommendLayout.getLayoutParams();
        RelativeLayout.LayoutParams numberLayoutParams = (RelativeLayout.LayoutParams) numberLayout.getLayoutParams();

        // Three or more books switch to the full-width grid with the add-all button. Fewer books,
        // or a null list, hide the grid and button, show the light image and give the number row a
        // -35dp bottom margin.
        if (recommendBooks != null && recommendBooks.size() >= 3) {
            recommendLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            numberLayoutParams.bottomMargin = 0;
            recommendLayout.setBackgroundResource(R.drawable.sh_sign_recommend_book_bg);

            recommendRecycler.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.VISIBLE);
            lightView.setVisibility(View.GONE);

            recommendRecycler.setOnItemClickListener(this);

            // The adapter is rebuilt only when it is absent or holds fewer than three items. Later
            // calls therefore keep the existing items and bookIds, even if getAwardConfigs returns
            // a different list.
            if (recommendAdapter == null || recommendAdapter.getItemCount() < 3) {
                bookIds = new ArrayList<>();
                // Splits the screen width, minus 68dp and two 28dp gaps, into three columns. For
                // example, 1080px at density 3.0 gives (1080 - 204 - 168) / 3 = 236px.
                int itemWidth = (int) ((signData.getScreenSize()[0] - DensityUtil.dip2px(signData.getActivity(), 68) - DensityUtil.dip2px(signData.getActivity(), 28) * 2) / 3f);
                recommendAdapter = new SignAwardRecommendAdapter(signData.getActivity(), itemWidth);
                recommendRecycler.setAdapter(recommendAdapter);

                // 最多显示6本
                int count = recommendBooks.size() > 6 ? 6 : recommendBooks.size();
                for (int i = 0; i < count; i++) {
                    BookSummary summary = recommendBooks.get(i);
                    recommendAdapter.addItem(summary, null);
                    bookIds.add(summary.getId());
                }
                recommendAdapter.notifyDataSetChanged();
            }

        } else {
            recommendLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            numberLayoutParams.bottomMargin = -DensityUtil.dip2px(signData.getActivity(), 35);
            recommendLayout.setBackgroundResource(R.drawable.sign_recomment_bg);

            recommendRecycler.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
            lightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定数据，更新ui
     */
    public void bind(SignPresenter signData) {
        // A null presenter is ignored, leaving any earlier binding in place.
        if (signData == null) {
            return;
        }

        this.signData = signData;

        int coupon = signData.getCoupon();

        couponNumberView.setText(String.valueOf(coupon));
        // The bean count is always hidden; only the coupon number is shown.
        beanNumberView.setVisibility(View.GONE);

        // 设置线性布局宽度
        int topWidth = topLayoutWidth;

        LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        topLayoutParams.width = topWidth;
        topLayout.setLayoutParams(topLayoutParams);

        updateRecommend();
    }

    /**
     * Does nothing until it is bound to a presenter that has an activity, or while the root is
     * null.
     */
    public void show() {
        if (!isActive()) {
            return;
        }

        if (rootView == null) {
            return;
        }

        PageTracker.onResume(this);

        if (rootView.getVisibility() != View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
        }

        // The layout is refreshed before the shelf check so that bookIds matches the adapter. With
        // fewer than three books it can still be null, which resets the button to its enabled
        // state.
        updateRecommend();

        fetchAndAddBooks(bookIds);

        if (showAnimator != null) {
            showAnimator.setTarget(contentView);
            showAnimator.start();
        } else {
            // Fallback scale-in from 0 to 1 over 500ms; the update listener applies each value to
            // both scaleX and scaleY.
            ValueAnimator animator = ObjectAnimator.ofFloat(contentView, "scale", 0.0f, 1.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    contentView.setScaleX(val);
                    contentView.setScaleY(val);
                }
            });
            animator.setDuration(500);
            animator.start();
        }

        // The preference-tagged event is sent only when the grid is visible, that is, when three
        // or more books are recommended.
        if (recommendRecycler.getVisibility() == View.VISIBLE) {
            String sex = getPreferenceText();
            HashMap<String, String> map = new HashMap<>();
            map.put("偏好", sex);
            DroidUtil.reportEventWithParams(signData.getActivity(), "Sign_Book_PV", map);
        }

        // Page history is attached only when the host activity is a SupperActivity; otherwise null
        // is passed.
        Map behaviorPageForm = null;
        if (signData.getActivity() instanceof SupperActivity) {
            behaviorPageForm = ((SupperActivity) signData.getActivity()).getBehaviorPath();
        }
        StatUploader.addToDB(signData.buildTrackEvent(ActionType.view, PageName.page_self.name(), getTrackPosition()).setPage(getPageName()).addPageHistoryMap(behaviorPageForm));

        // One view record per book in recommendBooks, so eight books produce eight records even
        // though only six are displayed.
        List<BookSummary> booklist = recommendBooks;
        if (booklist != null && booklist.size() > 0) {
            for (BookSummary item : booklist) {
                StatUploader.addToDB(signData.buildTrackEventWithParams(ActionType.view, "书籍_item", getTrackPosition(), item.buildParamsMap()).setPage(getPageName()));
            }
        }
    }

    /**
     * Maps the last sent hobby tag id to a label: 1 gives "男生", 22 gives "出版", and any other id
     * falls back to "女生".
     */
    private String getPreferenceText() {
        String sex = "女生";
        switch (AppPreferences.getHobbyLastSendTagId()) {
            case 1:
                sex = "男生";
                break;
            case 22:
                sex = "出版";
                break;
        }
        return sex;
    }

    /**
     * Hides the view and closes page tracking only if it is currently visible, so repeated calls
     * report the pause once. Nothing happens while hideAnimator is set.
     */
    public void hide() {
        if (rootView == null) {
            return;
        }
        if (hideAnimator == null) {
            if (rootView.getVisibility() == View.VISIBLE) {
                rootView.setVisibility(View.GONE);
                trackPause();
            }
        }
    }

    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        if ((recommendAdapter == null) || !isActive()) {
            return;
        }

        Object obj = recommendAdapter.getItem(position).getData();
        if (obj instanceof BookSummary) {
            BookSummary summary = (BookSummary) obj;
            String bookId = summary.getId();

            Intent intent = BookDetailsActivity.createIntent(signData.getActivity(), bookId, summary.getTitle(), "signer");
            Intent lastIntent = signData != null && signData.getActivity() != null ? signData.getActivity().getIntent() : null;
            SupperActivity.attachPageHistoryFor(intent, PageName.qian_dao_tui_jian.name(), lastIntent);
            SupperActivity.attachPageFrom(TimedCode.create("008"), intent);
            signData.getActivity().startActivity(intent);

            StatUploader.addToDB(signData.buildTrackEventWithParams(ActionType.click, "书籍_item", getTrackPosition(), summary.buildParamsMap()).setPage(getPageName()));

            trackPause();
        }
    }

    private String getPageName() {
        return PageName.qian_dao_tui_jian.name();
    }

    @Override
    public void onClick(View view) {
        if (signData == null) {
            return;
        }

        if (view == closeButton) {
            signData.destroyHelpers();
        } else if (view == changeButton) {
            changeButton.setEnabled(false);
            changeButton.setText("正在加入...");
            addAllToShelf();

            DroidUtil.reportEventByName("Sign_Book_Add_All");
        }
    }

    /**
     * Removes the root from its parent and reports the pause if the root was still visible. It
     * returns early when not attached, so a second call does nothing.
     */
    public void detach() {
        if (rootView == null || rootView.getParent() == null) {
            return;
        }
        ((ViewGroup) rootView.getParent()).removeView(rootView);
        if (rootView.getVisibility() == View.VISIBLE) {
            trackPause();
        }
    }

    /**
     * 检查推荐书籍
     */
    private void fetchAndAddBooks(List<String> bookIds) {
        // A null or empty list resets the button to the enabled "add all" state.
        if (bookIds == null || bookIds.size() == 0) {
            updateAddAllButton(false);
            return;
        }
        // When inactive, the button keeps its current state.
        if (isActive()) {
            // One check: every recommended book already on the shelf disables the button as
            // "均已加入书架"; any one missing offers "全部加入书架".
            BuiltInBookCheckTask builtInBookCheckTask = new BuiltInBookCheckTask(signData.getActivity(), bookIds) {
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    updateAddAllButton(getAllCategorized());
                }
            };
            builtInBookCheckTask.execute();
        }
    }

    /**
     * 更新全部加入书架按钮状态
     */
    private void updateAddAllButton(boolean isAdded) {
        if (changeButton != null) {
            if (isAdded) {
                changeButton.setEnabled(false);
                changeButton.setText("均已加入书架");
                changeButton.setTextColor(Color.WHITE);
                changeButton.setBackgroundResource(R.drawable.sh_gray_radio15);
            } else {
                changeButton.setEnabled(true);
                changeButton.setText("全部加入书架");
                changeButton.setTextColor(-12207027);
                changeButton.setBackgroundResource(R.drawable.sh_sign_add_shelf_bg);
            }
        }
    }

    /**
     * 全部加入书架
     */
    private void addAllToShelf() {
        if (!isActive()) {
            return;
        }
        if (recommendAdapter == null) {
            return;
        }
        // Collects the adapter's ids twice: joined by ":::" for the request and by "," for the
        // click record. For example, ids a, b and c give "a:::b:::c" and "a,b,c".
        int count = recommendAdapter.getItemCount();
        StringBuffer builder = new StringBuffer();
        StringBuffer joinedBookIds = new StringBuffer();
        for (int i = 0; i < count; i++) {
            Object obj = recommendAdapter.getItem(i).getData();
            if (obj instanceof BookSummary) {
                BookSummary summary = (BookSummary) obj;
                String bookId = summary.getId();
                builder.append(bookId);
                joinedBookIds.append(bookId);
                if (i < count - 1) {
                    builder.append(":::");
                    joinedBookIds.append(",");
                }
            }
        }
        String ids = builder.toString();

        // On success the fetched books go to addToBookshelf and each title is reported. On failure
        // a retry toast appears if still active, and the button is re-enabled.
        BooksByIdsTask booksByIdsTask = new BooksByIdsTask(signData.getActivity(), ids) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onSuccess(List<Book> res) throws Exception {
                List<Book> books = res;
                handleAddedBooks(books);
            }


            @Override
            protected void onException(Exception ex) throws RuntimeException {
                super.onException(ex);
                if (isActive()) {
                    ToastUtil.show(signData.getActivity(), "加入失败，请重试");
                }
                updateAddAllButton(false);
            }

            protected void handleAddedBooks(List<Book> books) throws Exception {
                // Calls the base onSuccess here, because the overriding onSuccess does not call
                // super.
                super.onSuccess(books);
                addToBookshelf(books);

                for (Book book : books) {
                    DroidUtil.reportEventWithKeyValue("Sign_Book_Add_Done", book.getBookTitle());
                }
            }
        };
        booksByIdsTask.execute();

        // The click record is queued as soon as the request starts, before its outcome is known.
        Map<String, String> params = new HashMap<>();
        params.put("book_id", joinedBookIds.toString());
        StatRecord statRecord = signData.buildTrackEventWithParams(ActionType.click, "加入书架_button", getTrackPosition(), params);
        statRecord.setPage(getPageName());
        StatUploader.addToDB(statRecord);
    }

    /**
     * Reports the pause under the recommendation page name; skipped when unbound.
     */
    private void trackPause() {
        if (signData == null) {
            return;
        }
        PageTracker.onPause(this, PageTracker.get_act_sr(getPageName(), null));
    }

    private void addToBookshelf(final List<Book> books) {
        if (!isActive()) {
            return;
        }

        // Each book gets the same TimedCode "008" that onItemClick attaches as page-from.
        if (books != null) {
            for (Book b : books) {
                b.setBookSF(TimedCode.create("008"));
            }
        }

        // On failure it shows a retry toast if still active and re-enables the button.
        SaveBooksTask2 task = new SaveBooksTask2(signData.getActivity(), books) {

            @Override
            protected void onSuccess(Boolean res) throws Exception {
                onBookShelfSaved(res);
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                super.onException(ex);
                if (isActive()) {
                    ToastUtil.show(signData.getActivity(), "加入失败，请重试");
                }
                updateAddAllButton(false);
            }

            // On success, the button moves to the disabled "all added" state and the shelf group
            // event fires.
            protected void onBookShelfSaved(Boolean aBoolean) throws Exception {
                // Calls the base onSuccess that the override bypasses, then marks all books as
                // added.
                super.onSuccess(aBoolean);
                if (isActive()) {
                    ToastUtil.show(signData.getActivity(), "已加入书架！");
                }
                updateAddAllButton(true);

                SupperActivity.sendBookShelfGroupEvent(0);
            }
        };

        task.execute();
    }


    /**
     * 是否处于活跃状态
     */
    private boolean isActive() {
        return signData != null && signData.getActivity() != null;
    }

    /**
     * Fixed position label shared by every tracking record from this view.
     */
    private String getTrackPosition() {
        return "签到";
    }

}
