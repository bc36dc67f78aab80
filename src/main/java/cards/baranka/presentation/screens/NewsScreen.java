/*
 * Shows a pull-to-refresh list of news entries loaded from the server, where tapping a row opens a
 * details screen for that entry. onViewCreated wires the menu button, the title and a
 * PtrFrameLayout whose refresh gesture calls refreshNews after a 100 ms delay, then loads the list
 * once. refreshNews clears the table and calls TaxiApi.getNews. Its success callback rebuilds the
 * rows through createNewsEntryView, and all three outcomes call refreshComplete so the pull header
 * can close. show and hide toggle the root layout, and show also reloads the list.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackNews;
import cards.baranka.data.dataModels.ApiResponseNews;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.utility.StopDetectableScrollView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.Arrays;

import timber.log.Timber;

/**
 * The view fields are assigned in onViewCreated, so refreshNews, show, hide and
 * isCurrentScreenVisible rely on that having run first.
 */
public class NewsScreen extends Screen {

    private static final String TAG = "NewsScreen";

    protected RelativeLayout screen;
    protected TableLayout tableLayout;
    protected ProgressBar refreshProgress;
    protected PtrFrameLayout mPtrFrameLayout;
    protected StopDetectableScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup vg, Bundle bd) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return lf.inflate(R.layout.news, vg, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageButton buttonMenu = view.findViewById(R.id.button_menu_news);
        buttonMenu.setOnClickListener((View v) ->
        {
            // The instanceof check is also false when getActivity returns null, so a tap on a
            // detached fragment does nothing.
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openNavDrawer();
        });

        TextView textTitle = view.findViewById(R.id.news_title);
        textTitle.setText(getTitleFromAppPage(AppPage.NEWS));

        screen = view.findViewById(R.id.news_screen);
        tableLayout = view.findViewById(R.id.list_news_entries);
        refreshProgress = view.findViewById(R.id.refresh_progress_news);
        // Alpha 0 makes the bar invisible while it still keeps its place in the layout.
        refreshProgress.setAlpha(0);

        mPtrFrameLayout = view.findViewById(R.id.news_swipe_container);
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getActivity().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        // MATCH_PARENT, so the header spans the full width and is 150dp tall, converted to
        // pixels.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)dpToPx(150)));
        header.setPadding(0, (int)dpToPx(0), 0, (int)dpToPx(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // The header stays in its loading state for at least 500 ms, even when the reply is
        // faster, and then takes 500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // A resistance of 5 moves the content one fifth of the finger's travel.
        mPtrFrameLayout.setResistance(5);
        // The refresh triggers once the pull passes 2% of the header height, which is 0.02 × 150dp
        // = 3dp.
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        mPtrFrameLayout.setPullToRefresh(true);
        scrollView = view.findViewById(R.id.news_scroll);

        mPtrFrameLayout.setPtrHandler(new PtrHandler()
        {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The scroll view is checked instead of the content passed in, so a pull starts
                // only when the scroll view is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // The reload and the scroll to the top run 100 ms after the gesture fires, on the
                // frame's message queue.
                mPtrFrameLayout.postDelayed(() ->
                {
                    refreshNews();
                    scrollView.smoothScrollTo(0, 0);
                }, 100);
            }
        });

        refreshNews();
    }

    public void refreshNews()
    {
        // Clearing before the request makes the old rows disappear at once while the new ones
        // load.
        tableLayout.removeAllViews();

        TaxiApi.getNews(new ICallbackNews()
        {
            @Override
            public void Success(ApiResponseNews.ResponseNews[] array) {
                // Cleared again here, so that replies of overlapping refreshes do not add up.
                tableLayout.removeAllViews();
                // refreshComplete is called on success, fail and error alike, so the header never
                // stays stuck in loading.
                mPtrFrameLayout.refreshComplete();
                scrollView.smoothScrollTo(0, 0);

                // Rows follow the order of the array. An empty array leaves the table empty.
                for (int i = 0; i < array.length; i++)
                {
                    createNewsEntryView(array[i]);
                }
            }

            @Override
            public void fail(String data) {
                Timber.tag(TAG).e("FAIL: "+data);
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable t) {
                t.printStackTrace();
                Timber.tag(TAG).e("ERR: "+Arrays.toString(t.getStackTrace()));
                mPtrFrameLayout.refreshComplete();
            }
        });
    }

    public void show()
    {
        screen.setVisibility(View.VISIBLE);
        // Each call to show starts a fresh request, even when the list is already filled.
        refreshNews();
    }

    public void hide()
    {
        screen.setVisibility(View.GONE);
    }

    /**
     * Inflates a row with tableLayout as the parent for layout params but does not attach it, then
     * adds it explicitly at the end. It returns null and adds nothing when the fragment has no
     * activity. refreshNews ignores the return value.
     */
    private View createNewsEntryView(ApiResponseNews.ResponseNews news)
    {
        FragmentActivity activity = getActivity();
        View entryView;

        if (activity == null)
            return null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        entryView = inflater.inflate(R.layout.news_item, tableLayout, false);

        TextView textName = entryView.findViewById(R.id.news_name);
        textName.setText(news.title);

        TextView textDate = entryView.findViewById(R.id.news_date);
        textDate.setText(news.getFormattedDate());

        // The lambda captures this row's news item, and each tap builds a new details screen for
        // it.
        entryView.setOnClickListener((View v) ->
        {
            NewsDetailsScreen screenNewsDetails = new NewsDetailsScreen();
            screenNewsDetails.setNewsDetails(news);
            pushFragment(screenNewsDetails);
        });

        tableLayout.addView(entryView);

        return entryView;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
