/*
 * A fragment screen that shows one news item: its date, its title and a description rendered from
 * HTML, inside a layout that expands when the view is created. The item is passed in through
 * setNewsDetails before the view exists; after the fragment is recreated, it is read back from the
 * saved instance state. hide collapses the layout and then runs the fragment's back handling.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseNews;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class NewsDetailsScreen extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonBack;
    protected ExpandableLayout expandableNews;
    protected TextView textDate;
    protected TextView textNews;
    protected TextView textTitle;
    private ApiResponseNews.ResponseNews news;

    public void setNewsDetails(ApiResponseNews.ResponseNews news) {
        this.news = news;
    }

    @Override
    public void show() {
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonBack = view.findViewById(R.id.button_back_news_details);
        buttonBack.setOnClickListener(v -> onBackPressed());

        screen = view.findViewById(R.id.news_detalis_screen);

        expandableNews = view.findViewById(R.id.expandable_news_details);
        textDate = view.findViewById(R.id.date_news);
        textTitle = view.findViewById(R.id.title_news);
        textNews = view.findViewById(R.id.text_news);

        // An item set by setNewsDetails takes priority. The saved copy is used only when none has
        // been set.
        if (news == null && savedInstanceState != null) {
            if (savedInstanceState.containsKey("NEWS_DETAIL_INFO")) {
                news = (ApiResponseNews.ResponseNews) savedInstanceState.getSerializable("NEWS_DETAIL_INFO");
            }
        }

        if (news != null)
        {
            textDate.setText(news.date);
            textTitle.setText(news.title);
            // The description is rendered as HTML, and its images are loaded over HTTP into this
            // view. The layout's text_news view must therefore be an HtmlTextView, or the cast
            // fails.
            HtmlHttpImageGetter imageGetter = new HtmlHttpImageGetter(textNews);
            ((HtmlTextView)textNews).setHtml(news.description, imageGetter);
        }

        expandableNews.expand();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved under the same key that onViewCreated reads, so the item survives recreation; a
        // null item is stored as null and nothing is shown.
        outState.putSerializable("NEWS_DETAIL_INFO", news);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void hide() {
        expandableNews.collapse();
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
