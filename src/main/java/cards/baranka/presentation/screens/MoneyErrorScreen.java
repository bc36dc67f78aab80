/*
 * Shows an error text with an OK button over the money screens. Every show or hide only updates
 * the stored fields and calls bind. bind copies those fields onto the views when the views exist
 * and does nothing otherwise, and onViewCreated binds once more. Clearing screen in onDestroyView
 * turns bind back into a no-op.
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
 * Error overlay of the money screens. show() may run before the view exists (the push commits
 * later), so the text and callback are kept and bound in onViewCreated.
 */
public class MoneyErrorScreen extends Screen {

    public interface ICallback {
        void Callback();
    }

    private RelativeLayout screen;
    private TextView textError;
    private String text;
    private ICallback callback;
    private boolean shown = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.money_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screen = view.findViewById(R.id.money_error_screen);
        textError = view.findViewById(R.id.money_error_text);
        Button button = view.findViewById(R.id.button_money_error_ok);
        // hide runs before the callback, so a callback that shows the overlay again is not hidden
        // by this tap.
        button.setOnClickListener(v -> {
            ICallback cb = callback;
            hide();
            if (cb != null) cb.Callback();
        });
        bind();
    }

    private void bind() {
        if (screen == null) return;
        // Null or empty text shows the default money error message.
        textError.setText(text == null || text.isEmpty() ? getString(R.string.money_error_default) : text);
        screen.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void show(String text, ICallback cb) {
        this.text = text;
        callback = cb;
        shown = true;
        bind();
    }

    public void show(ICallback cb) {
        // No text is given, so the default message is shown.
        show(null, cb);
    }

    @Override
    public void show() {
        shown = true;
        bind();
    }

    @Override
    public void hide() {
        // The text and callback stay stored, so a later plain show() displays them again.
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
