/*
 * Message overlay built from views already present in the activity's layout rather than from an
 * inflated fragment view. The constructor looks them up and makes the close button call hide. show
 * with arguments fills in the texts, sets up the optional link button, makes the overlay visible
 * and reports the event to analytics. hide makes it invisible and then runs the callback stored by
 * the latest show call.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.framework.analytics.AnalyticsKt;

public class RegistrationSuccessScreen extends Screen {

    protected FrameLayout screen;
    protected TextView textTitle;
    protected TextView textMessage;
    protected Button buttonUrl;
    protected ImageButton buttonClose;

    private FragmentActivity fa;
    private ICallback callback;

    public interface ICallback {
        void Callback();
    }

    /**
     * ctx must be a FragmentActivity whose layout already holds these views, otherwise the cast
     * throws.
     */
    public RegistrationSuccessScreen(Context ctx)
    {
        fa= (FragmentActivity) ctx;

        screen = fa.findViewById(R.id.screen_registration_success);
        textTitle = fa.findViewById(R.id.screen_registration_success_title);
        textMessage = fa.findViewById(R.id.screen_registration_success_text);
        buttonUrl = fa.findViewById(R.id.screen_registration_success_url);

        buttonClose = fa.findViewById(R.id.registration_success_button_close);
        buttonClose.setOnClickListener((View v) ->
        {
            hide();
        });
    }

    public void show()
    {
        screen.setVisibility(View.VISIBLE);
    }

    /**
     * url must not be null, and an empty url hides the link button. A non-empty url is opened in a
     * viewer on each button tap.
     */
    public void show(String title, String text, String url, String button, ICallback callback)
    {
        // Each call replaces the callback, so only the latest one runs on hide. hide before any
        // show with a callback runs none.
        this.callback = callback;

        textTitle.setText(title);
        textMessage.setText(text);
        buttonUrl.setText(button);

        if (url.length() == 0)
            buttonUrl.setVisibility(View.GONE);
        else {
            buttonUrl.setVisibility(View.VISIBLE);
            // The listener is replaced on every call, so a tap always opens the url of the most
            // recent show.
            buttonUrl.setOnClickListener((View v) ->
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fa.startActivity(intent);
            });
        }

        show();
        // The analytics events fire only from this overload, not from the plain show().
        AnalyticsKt.reportAppEvent("registration_success");
        AnalyticsKt.sendAmplitudeEvent("registration_success");
    }

    public void hide()
    {
        screen.setVisibility(View.GONE);
        if (callback != null)
            callback.Callback();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
