/*
 * A fragment screen for topping up the selected card from another balance. The sum field always
 * carries a currency suffix, and a text watcher parses it into curSum, which enables the send
 * button only when the sum is positive. setCardId builds the list of source balances offered by
 * the chooser dialog. Sending pushes a loader, asks for confirmation, calls TaxiApi and then
 * pushes a result or error screen, while screenState records which overlay is up so backPressed
 * can close it. setScreens and setMainActivity must be called first, because the send and cancel
 * paths use those fields without null checks.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.callbacks.ICallbackCreateFillTicket;
import cards.baranka.data.dataModels.ApiResponseClientCards;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.presentation.screens.main.MainScreen;
import cards.baranka.presentation.utils.AppState;
import cards.baranka.presentation.utils.NumberFormatterKt;
import cards.baranka.utility.InputFilterMinMax;

import java.util.ArrayList;
import java.util.List;

public class MoneyGetScreen extends Screen {

    MainActivity mainActivity;

    /**
     * Holds the last sum parsed by the text watcher; 0 when the field is empty or holds only the
     * suffix. It decides both whether the send button is enabled and whether SendTicket does
     * anything.
     */
    private int curSum = 0;

    protected RelativeLayout screen;

    private CommentaryScreen screenCommentary;
    MoneyResultScreen resultScreen;
    MoneyLoaderScreen loaderScreen;
    MoneyErrorScreen errorScreen;

    /**
     * The app state that GlobalData held when the view was created; the cancel button uses it to
     * return to Start or Main.
     */
    private AppState lastJumpTaxiFragment;

    private TextView commentaryText;
    private TextView sourceName;

    /**
     * depositCards and depositCardNames are parallel, so a chooser index maps to the same card in
     * both. curDepositCard is that index, or -1 when setCardId found no usable card.
     */
    private List<ApiResponseClientCards.CardInfo> depositCards;
    private String[] depositCardNames;
    private int curDepositCard;

    private Button buttonSend;
    EditText editSum;
    private TextView textEnterSum;
    private TextView textRequestSumTitle;
    private LinearLayout layoutButtons;
    private View line;

    /**
     * Tracks which overlay is on top. The confirm dialog, the API callbacks and the overlay close
     * callbacks change it, and backPressed reads it.
     */
    ScreenState screenState = ScreenState.Common;

    enum ScreenState {
        Common,
        Commentary,
        LoaderOpened,
        ResultScreen,
        ErrorScreen
    }

    public void setMainActivity(MainActivity main) {
        mainActivity = main;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {

    }

    /**
     * Hides the keyboard and clears focus from whatever view holds it. When editSum loses focus
     * this way, its focus listener restores the idle look and the bottom-aligned buttons.
     */
    private void clearFocus() {
        hideKeyboard();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View v = activity.getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        }
    }

    private void focusEditSum() {
        editSum.requestFocus();
        selectBeforeSuffix();
        showKeyboard();
    }

    // The code treats the suffix (a space plus the currency) as two characters. For text "150 "
    // plus the currency, the length is 5, so the cursor goes to 3, right after the digits; an
    // emptied field puts it at 0.
    private void selectBeforeSuffix() {
        editSum.setSelection(Math.max(0, editSum.length() - 2));
    }

    private void showKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editSum, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Runs only for a positive sum. It pushes the loader before the confirmation dialog appears,
     * so every dialog outcome has to hide the loader again and set the state back to Common.
     */
    private void SendTicket() {
        if (curSum > 0) {
            clearFocus();
            pushFragment(loaderScreen);
            screenState = ScreenState.LoaderOpened;

            // Bound to the main looper, so the success path switches fragments on the UI thread
            // after the result screen closes.
            Handler handler = new Handler(Looper.getMainLooper());

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        loaderScreen.showCountingBills();

                        // If setCardId left no cards, or never ran, the lookup throws, the
                        // exception is caught, and the request is sent with an empty source id.
                        String sourceId = "";
                        try {
                            sourceId = depositCards.get(curDepositCard).id;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Each of the three outcomes resets the field to this zero text, which
                        // runs the text watcher and sets curSum back to 0.
                        final String zeroSum = "0 " + NumberFormatterKt.getCurrency();
                        FragmentActivity activity = getActivity();
                        // The request is only sent when the host is MainActivity, because the
                        // target card id comes from that activity.
                        if (activity instanceof MainActivity) {
                            TaxiApi.createFillCardTicket(
                                    UserInfo.INSTANCE.getPhone(),
                                    ((MainActivity) activity).getSelectedCardId(),
                                    curSum,
                                    sourceId,
                                    new ICallbackCreateFillTicket() {
                                        @Override
                                        public void Success() {
                                            loaderScreen.hide();
                                            editSum.setText(zeroSum);
                                            screenState = ScreenState.ResultScreen;

                                            // Sets the app state to Main before the result screen
                                            // opens; closing the result screen then posts the
                                            // switch to Main and refreshes the balance there.
                                            GlobalData.changeAppState = AppState.Main;
                                            pushFragment(resultScreen);
                                            resultScreen.show("Готово!", "Заявка успешно исполнена.", false, () -> {
                                                screenState = ScreenState.Common;
                                                handler.post(() -> {
                                                    mainActivity.setFragment(AppState.Main);
                                                    MainScreen mainScreen = mainActivity.getMainScreen();
                                                    if (mainScreen != null) {
                                                        mainScreen.refreshBalance();
                                                    }
                                                });
                                            });

                                        }

                                        @Override
                                        public void fail(String errorText) {
                                            loaderScreen.hide();
                                            editSum.setText(zeroSum);
                                            screenState = ScreenState.ErrorScreen;
                                            pushFragment(errorScreen);
                                            errorScreen.show(errorText, () -> {
                                                screenState = ScreenState.Common;
                                            });
                                        }

                                        @Override
                                        public void error(Throwable t) {
                                            loaderScreen.hide();
                                            editSum.setText(zeroSum);
                                            t.printStackTrace();

                                            screenState = ScreenState.ErrorScreen;
                                            pushFragment(errorScreen);
                                            errorScreen.show(() -> {
                                                screenState = ScreenState.Common;
                                            });

                                        }
                                    }
                            );
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        loaderScreen.hide();
                        screenState = ScreenState.Common;
                        break;
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setMessage("Пополнить карту на сумму " + curSum + NumberFormatterKt.getCurrency() + "?")
                    .setPositiveButton("Да", dialogClickListener)
                    .setNegativeButton("Нет", dialogClickListener)
                    .show();
            // Removes the dimming behind the dialog so the loader stays fully visible behind it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.dialogNoButtonColor));
            // Returns true for every key, so the dialog consumes all key events. Back behaves like
            // the "No" button: it hides the loader, sets the state to Common and dismisses the
            // dialog.
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    loaderScreen.hide();
                    screenState = ScreenState.Common;
                    dialog.dismiss();
                }
                return true;
            });

            // Covers dismissal by touching outside the dialog, with the same cleanup as "No".
            dialog.setOnCancelListener(dialog12 -> {
                loaderScreen.hide();
                screenState = ScreenState.Common;
                dialog.dismiss();
            });
        }
    }

    /**
     * A disabled button is drawn at 30% opacity, so the user can see it is inactive.
     */
    private void SetSendButtonAvailable(boolean isAvailable) {
        buttonSend.setEnabled(isAvailable);
        if (isAvailable)
            buttonSend.setAlpha(1f);
        else
            buttonSend.setAlpha(0.3f);
    }

    private void setCommentary(String text) {
        if (commentaryText != null) {
            commentaryText.setText(text);
        }
    }

    /**
     * These overlay screens are created by the caller. hide() checks them for null, but SendTicket
     * and backPressed use them directly.
     */
    public void setScreens(MoneyLoaderScreen loader, MoneyResultScreen result, MoneyErrorScreen error) {
        loaderScreen = loader;
        resultScreen = result;
        errorScreen = error;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.money_get, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lastJumpTaxiFragment = GlobalData.lastAppState;

        // Each time the view is created, a new commentary screen is made and its callback is set.
        // Confirming a commentary copies the text into the label and returns the state to Common.
        screenCommentary = new CommentaryScreen();
        screenCommentary.setCommentaryCallback(text -> {
            setCommentary(text);
            clearFocus();
            screenState = ScreenState.Common;
        });
        screenCommentary.hide();

        RelativeLayout chooseSourceCard = view.findViewById(R.id.choose_source_card);
        sourceName = view.findViewById(R.id.source_name);
        // Lists depositCardNames. The chosen position is stored in curDepositCard, so it must
        // match the order of depositCards.
        chooseSourceCard.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle("Выберите баланс")
                    .setItems(depositCardNames, (dialog, which) -> {
                        sourceName.setText(depositCards.get(which).name);
                        curDepositCard = which;
                    });
            builder.create().show();
        });

        commentaryText = view.findViewById(R.id.money_get_commentary_text);
        LinearLayout commentaryLayout = view.findViewById(R.id.money_get_commentary_layout);
        commentaryLayout.setOnClickListener(v ->
        {
            clearFocus();
            String commentary = commentaryText.getText().toString();
            pushFragment(screenCommentary, () -> screenCommentary.show(commentary));
            screenState = ScreenState.Commentary;
        });

        ImageButton buttonMenu = view.findViewById(R.id.button_menu_money_get);
        buttonMenu.setOnClickListener(v -> {
            clearFocus();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });

        screen = view.findViewById(R.id.screen_money_get);
        View.OnClickListener clearFocusListener = v -> clearFocus();
        screen.setOnClickListener(clearFocusListener);

        LinearLayout header = view.findViewById(R.id.money_get_header);
        header.setOnClickListener(clearFocusListener);

        textRequestSumTitle = view.findViewById(R.id.money_get_request_sum_title);
        editSum = view.findViewById(R.id.money_get_sum_edit);

        // The field starts as "0" plus a space and the currency; the watcher depends on this
        // suffix being present.
        String zeroSum = "0 " + NumberFormatterKt.getCurrency();
        editSum.setText(zeroSum);
        line = view.findViewById(R.id.money_get_edit_line);

        LinearLayout buttonCancel = view.findViewById(R.id.button_cancel_money_get);
        buttonCancel.setOnClickListener(v -> {
            editSum.setText(zeroSum);
            hideKeyboard();
            screenState = ScreenState.Common;
            // The fragment switch is posted to the main looper rather than run inside the click
            // handler.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (lastJumpTaxiFragment == AppState.Start) {
                    mainActivity.setFragment(AppState.Start);
                } else {
                    mainActivity.setFragment(AppState.Main);
                }
            });
        });

        buttonSend = view.findViewById(R.id.button_send_money_get);
        buttonSend.setOnClickListener(v -> SendTicket());

        textEnterSum = view.findViewById(R.id.money_get_enter_sum_label);

        LinearLayout sumEditLayout = view.findViewById(R.id.money_get_sum_edit_layout);
        sumEditLayout.setOnClickListener(v -> {
            focusEditSum();
        });

        layoutButtons = view.findViewById(R.id.money_get_buttons_layout);

        editSum.addTextChangedListener(new TextWatcher() {
            // Keeps the cursor in front of the currency suffix
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // If the cursor has moved into the suffix, it is put back before the digits before
                // the edit is applied.
                if (editSum.getSelectionEnd() >= editSum.length() - 2) {
                    selectBeforeSuffix();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The parse reads the whole field text rather than the changed span.
                String text = editSum.getText().toString();

                if (text.length() > 0) {
                    // Removes a leading zero once digits are typed next to it: with a
                    // one-character currency, "05 " plus the currency is longer than 3, so the
                    // field becomes "5 " plus the currency. The setText call runs this watcher
                    // again on the new text, which is why the method returns here.
                    if (text.length() > 3) {
                        if (text.charAt(0) == '0') {
                            editSum.setText(text.substring(1));
                            editSum.setSelection(text.length() - 2);
                            return;
                        }
                    }

                    // If only the suffix is left, curSum is 0. Otherwise the suffix is removed and
                    // the rest is parsed, so "150 " plus the currency gives 150.
                    if (text.equals(" " + NumberFormatterKt.getCurrency())) {
                        curSum = 0;
                    } else {
                        curSum = Integer.parseInt(text.replace(" " + NumberFormatterKt.getCurrency(), ""));
                    }
                }
                else {
                    curSum = 0;
                }

                SetSendButtonAvailable(curSum > 0);

                selectBeforeSuffix();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editSum.getSelectionEnd() >= editSum.length() - 2) {
                    selectBeforeSuffix();
                }
            }
        });

        editSum.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                selectBeforeSuffix();

                textEnterSum.setVisibility(View.VISIBLE);
                textRequestSumTitle.setAlpha(0.4f);
                line.setAlpha(1f);

                // While editing, the button row is moved from the bottom of the screen to just
                // below the source chooser.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.choose_source_card);
                layoutButtons.setLayoutParams(layoutParams);

                showKeyboard();
            } else {
                textEnterSum.setVisibility(View.GONE);
                textRequestSumTitle.setAlpha(1f);
                line.setAlpha(0.4f);

                // A length of two or less means only the suffix, or less, is left, so the field
                // goes back to zero. Otherwise the same text is set again, which runs the watcher
                // once more to refresh curSum and the cursor.
                if (editSum.getText().length() <= 2) {
                    resetEditSum();
                } else {
                    editSum.setText(editSum.getText().toString());
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutButtons.setLayoutParams(layoutParams);

                hideKeyboard();
            }
        });

        editSum.setOnEditorActionListener((v, actionId, event) -> {
            // Done on the keyboard clears focus, so the focus listener's "lost focus" branch runs.
            // Returning false lets the editor run its default Done handling as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    View v1 = activity.getCurrentFocus();
                    if (v1 != null) {
                        v1.clearFocus();
                    }
                }
            }
            return false;
        });

        // The field gets an InputFilterMinMax built with the bounds 0 and 10000000.
        editSum.setFilters(new InputFilter[]{new InputFilterMinMax("0", "10000000")});
        editSum.setFocusableInTouchMode(true);
    }

    private void resetEditSum() {
        String zeroSum = "0 " + NumberFormatterKt.getCurrency();
        editSum.setText(zeroSum);
    }

    /**
     * A null id leaves the current list unchanged, and so does a null card list. Otherwise the
     * sources are every client card marked useForDeposit == 1 that has an id different from the
     * given one, so the target card is never offered as its own source.
     */
    public void setCardId(String id) {
        if (id != null) {
            List<ApiResponseClientCards.CardInfo> cards = UserInfo.INSTANCE.getClientCards();
            List<ApiResponseClientCards.CardInfo> tempList = new ArrayList<>();
            if (cards == null) {
                return;
            }

            for (int i = 0, size = cards.size(); i < size; i++) {
                ApiResponseClientCards.CardInfo card = cards.get(i);
                if (card.useForDeposit != null && card.id != null && card.useForDeposit == 1) {
                    if (card.id.compareTo(id) != 0) {
                        tempList.add(card);
                    }
                }
            }
            depositCards = tempList;
            depositCardNames = new String[tempList.size()];
            for (int i = 0; i < depositCards.size(); i++) {
                depositCardNames[i] = depositCards.get(i).name;
            }
            if (depositCards.size() > 0) {
                // The first source is selected at once. Its name is written to the label only
                // after 100 ms, not right away.
                new Handler(Looper.getMainLooper()).postDelayed(() -> sourceName.setText(depositCards.get(0).name), 100);
                curDepositCard = 0;
            } else {
                curDepositCard = -1;
            }
        }
    }

    /**
     * Hides this screen together with every overlay that has been set, and hides the keyboard.
     */
    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
        if (screenCommentary != null) {
            screenCommentary.hide();
        }
        if (errorScreen != null) {
            errorScreen.hide();
        }
        if (resultScreen != null) {
            resultScreen.hide();
        }
        if (loaderScreen != null) {
            loaderScreen.hide();
        }

        hideKeyboard();
    }

    /**
     * Returns true only in the Common state, after hiding the whole screen. When an overlay is up,
     * this method closes that overlay and returns false. The LoaderOpened state does nothing and
     * also returns false.
     */
    public boolean backPressed() {
        switch (screenState) {
            case Common:
                hide();
                return true;
            case Commentary:
                screenCommentary.hide();
                break;
            case ResultScreen:
                resultScreen.hide();
                screenState = ScreenState.Common;
                break;
            case ErrorScreen:
                errorScreen.hide();
                screenState = ScreenState.Common;
                break;
            default:
                break;
        }

        return false;
    }

}
