/*
 * Shows a title, a message and one button over the money screens. show stores its arguments and a
 * shown flag, and bind puts them on the views once they exist. This lets the overlay be filled
 * before it is pushed. Clearing screen in onDestroyView makes bind a no-op until the next view.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;

/**
 * Result overlay of the money screens. Like MoneyErrorScreen it keeps what show() is given until
 * its view exists. toTickets labels the button as the way to the payout requests.
 */
public class MoneyResultScreen extends Screen {

    public interface ICallback {
        void Callback();
    }

    private RelativeLayout screen;
    private TextView textTitle;
    private TextView textMessage;
    private Button button;
    private String title;
    private String text;
    private boolean toTickets;
    private ICallback callback;
    private boolean shown = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.money_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screen = view.findViewById(R.id.money_result_screen);
        textTitle = view.findViewById(R.id.money_result_title);
        textMessage = view.findViewById(R.id.money_result_text);
        button = view.findViewById(R.id.button_money_result_ok);
        // hide runs before the callback, so the callback can show the overlay again without this
        // tap hiding it.
        button.setOnClickListener(v -> {
            ICallback cb = callback;
            hide();
            if (cb != null) cb.Callback();
        });
        bind();
    }

    private void bind() {
        if (screen == null) return;
        // A null title or text shows as empty.
        textTitle.setText(title);
        textMessage.setText(text);
        // toTickets only changes the button label; what the tap does is decided by the callback.
        button.setText(toTickets ? R.string.money_result_to_tickets : R.string.money_result_ok);
        screen.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void show(String title, String text, boolean toTickets, ICallback cb) {
        this.title = title;
        this.text = text;
        this.toTickets = toTickets;
        callback = cb;
        shown = true;
        bind();
    }

    @Override
    public void show() {
        shown = true;
        bind();
    }

    @Override
    public void hide() {
        // The title, text and callback are kept, so show() with no arguments repeats the last
        // result.
        shown = false;
        bind();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen != null && screen.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        screen = null;
    }
}
