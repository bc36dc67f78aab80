/*
 * Screen whose close button signs the user out to the authorization flow. The close handler clears
 * the phone stored in UserInfo, hides the soft keyboard and starts AuthorizeActivity as a new
 * task, so the back stack is dropped. show does nothing, and hide delegates to onBackPressed.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.local.UserInfo;
import cards.baranka.presentation.activities.AuthorizeActivity;

public class OutOfBarankaScreen extends Screen {

    protected FrameLayout screen;

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup vg, Bundle bd) {
        return lf.inflate(R.layout.out_of_baranka, vg, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        screen = view.findViewById(R.id.screen_out_of_baranka);

        ImageButton buttonClose = view.findViewById(R.id.out_of_baranka_button_close);
        buttonClose.setOnClickListener((View v) ->
        {
            // The phone is cleared before the activity check, so it is cleared even when the
            // fragment is detached and no navigation happens.
            UserInfo.INSTANCE.setPhone(null);
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, so the keyboard is hidden only when the
                // service exists.
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Intent intent = new Intent(getContext(), AuthorizeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every existing activity of the task,
                // so Back from AuthorizeActivity cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });
    }

    public void show() { }

    /**
     * Closing goes through the back-press path instead of changing visibility, unlike the other
     * screens.
     */
    public void hide() { onBackPressed(); }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
