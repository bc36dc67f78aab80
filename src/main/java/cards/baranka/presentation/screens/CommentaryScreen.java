/*
 * Lets the user edit one commentary string and hands the result back through a callback.
 * show(String) preloads the text, focuses the field and asks for the soft keyboard. The back
 * button, Enter or the Done action all go through hide(), which hides the keyboard, passes the
 * current text to the callback and navigates back.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.presentation.custom_views.ActionEditText;

public class CommentaryScreen extends Screen {

    protected RelativeLayout screen;
    protected ImageView buttonClose;
    protected ActionEditText text;

    /**
     * Receives the edited text on each hide(); cb is used without a null check, so
     * setCommentaryCallback must be called before the screen can close.
     */
    public interface SetCommentaryCallback {
        void SetCommentary(String commentary);
    }

    protected SetCommentaryCallback cb;

    private void updateCommentary() {
        if (text != null && text.getText() != null) cb.SetCommentary(text.getText().toString());
    }

    /**
     * The no-argument show() does nothing; content arrives only through show(String).
     */
    @Override
    public void show() {

    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    public void setCommentaryCallback(SetCommentaryCallback cb) {
        this.cb = cb;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commentary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screen = view.findViewById(R.id.commentary_screen);

        buttonClose = view.findViewById(R.id.button_commentary_back);
        buttonClose.setOnClickListener(v -> {
            hide();
        });

        text = view.findViewById(R.id.text_commentary_edit);

        text.setOnEditorActionListener((view12, actionId, event) -> {
            // && binds tighter than ||, so this closes on an Enter key event or on the Done
            // action; returning false leaves the editor's default handling in place.
            if (event != null&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) hide();
            return false;
        });


    }

    public void show(String commentary) {
        text.setText(commentary);
        // Focus is taken first so the keyboard request below has a focused view to attach to.
        text.requestFocusFromTouch();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hide() {
        // The text is read before onBackPressed() removes the screen, so the callback still gets
        // the field's content.
        hideKeyboard();
        updateCommentary();
        onBackPressed();
    }
}
