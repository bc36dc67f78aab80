/*
 * Shows a waiting overlay over the money screens, optionally with a counting text. Unlike the
 * other overlays it keeps no shown flag: a show before the view exists is ignored. Only the
 * counting flag carries over into onViewCreated.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;

/**
 * Waiting overlay of the money screens: visible once pushed, with the "counting bills" text after
 * showCountingBills().
 */
public class MoneyLoaderScreen extends Screen {

    private RelativeLayout screen;
    private TextView textCounting;
    private boolean counting = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.money_loader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screen = view.findViewById(R.id.money_loader_screen);
        textCounting = view.findViewById(R.id.money_loader_text);
        // Applies a counting flag that showCountingBills set before the view existed.
        textCounting.setVisibility(counting ? View.VISIBLE : View.GONE);
    }

    public void showCountingBills() {
        counting = true;
        show();
    }

    @Override
    public void show() {
        if (screen == null) return;
        screen.setVisibility(View.VISIBLE);
        textCounting.setVisibility(counting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hide() {
        // Resetting counting makes the next show appear without the counting text.
        counting = false;
        if (screen != null) screen.setVisibility(View.GONE);
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen != null && screen.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, show does nothing and hide only resets counting, until a new view is
        // created.
        screen = null;
    }
}
