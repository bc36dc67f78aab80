/*
 * Shows a static about page. The menu button opens the host's navigation drawer, and a scroll
 * listener swaps that button's icon once the content has scrolled past a fixed depth. show() fills
 * the text from an HTML string resource, and hide() leaves through back navigation.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.presentation.activities.MainActivity;

public class AboutScreen extends Screen {


    protected RelativeLayout screen;
    protected TextView aboutText;
    protected ImageButton buttonMenu;
    protected ScrollView scrollView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonMenu = view.findViewById(R.id.button_about_menu);
        buttonMenu.setOnClickListener(v -> {
            // getActivity() may be null or a different host; instanceof is false for null, so the
            // cast runs only inside MainActivity.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });

        screen = view.findViewById(R.id.about_screen);
        aboutText = view.findViewById(R.id.text_about);

        scrollView = view.findViewById(R.id.scroll_about);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The 270 dp threshold is converted to pixels before it is compared with the pixel
            // scroll offset; past it the gray icon is used, at or below it the default one.
            if (scrollView.getScrollY() > dpToPx(270f)) {
                buttonMenu.setImageResource(R.drawable.ic_menu_gray);
            }
            else {
                buttonMenu.setImageResource(R.mipmap.ic_menu);
            }
        });
    }

    @Override
    public void show() {
        // The text is rebuilt from the resource on every show() and parsed as HTML, so its markup
        // renders as styled text.
        aboutText.setText(Html.fromHtml(getContext().getString(R.string.about)));
    }

    @Override
    public void hide() {
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
