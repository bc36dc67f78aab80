/*
 * Shows the licence text from the app asset licence.html in a WebView, with a menu button that
 * opens the navigation drawer when the host is MainActivity. The page is first loaded by its asset
 * URL. It is then replaced with the same asset's contents, read into a string and passed to
 * loadData.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cards.CustomContactsController;
import cards.baranka.R;
import cards.baranka.presentation.activities.MainActivity;

import java.io.IOException;

public class RulesScreen extends Screen {
    protected ImageButton buttonMenu;
    protected RelativeLayout screen;
    protected WebView agreementText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rules, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonMenu = view.findViewById(R.id.button_rules_menu);

        buttonMenu.setOnClickListener(v -> {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });

        screen = view.findViewById(R.id.rules_screen);

        agreementText = view.findViewById(R.id.text_agreement);
        // Replaced right after by updateAgreementWithContactsInfo. If reading the asset fails,
        // this URL load is what remains.
        agreementText.loadUrl("file:///android_asset/licence.html");

        WebSettings webSettings = agreementText.getSettings();
        // getDimension returns pixels as a float, truncated here to an int font size.
        webSettings.setDefaultFontSize((int) getContext().getResources().getDimension(R.dimen.default_webview_txtsize));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        updateAgreementWithContactsInfo();
    }

    private void updateAgreementWithContactsInfo() {
        try {
            String html = CustomContactsController.convertToString(getContext().getApplicationContext().getAssets().open("licence.html"));
            // Data loaded this way has no base URL, so relative links in the text do not resolve
            // against the asset folder.
            agreementText.loadData(html, "text/html", null);
        } catch (IOException e) {
            // On a read error the exception is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Nothing to do on show, because the content is set up once in onViewCreated.
     */
    @Override
    public void show() {

    }

    /**
     * Hiding calls onBackPressed instead of changing visibility.
     */
    @Override
    public void hide() {
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
