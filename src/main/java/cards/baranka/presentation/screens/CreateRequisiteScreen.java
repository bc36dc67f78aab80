/*
 * Builds a form for adding a payment requisite whose input rows come from the selected payment
 * type's JSON field list. show(List) stores the available types, and when the view is created with
 * a non-empty list the first one is selected, which clears the table, inflates one row per field
 * and rebuilds the chooser overlay. A shared text watcher enables the create button only while
 * every row is non-empty. Submitting calls TaxiApi.addRequisite; failures push an error screen,
 * success refreshes the linked requisites list and navigates back.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.adapters.PaymentTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CreateRequisiteScreen extends Screen {

    private static final String TAG = "CreateRequisiteScreen";

    protected RelativeLayout screen;
    /**
     * Created anew in each onViewCreated and pushed on top of this screen when the add request
     * fails or errors.
     */
    protected MoneyErrorScreen errorScreen;
    protected ImageButton buttonBack;

    private RelativeLayout screenPaymentSystem;

    private TableLayout tableLayout;
    private TextView requisiteName;
    private LinearLayout paymentTypeLayoutButton;
    private Button buttonCreate;
    private Switch isDefaultSwitch;

    private ListView listPaymentTypes;
    public boolean isPaymentSystemScreenVisible = false;

    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;
    private String curPaymentTypeId;
    /**
     * Rows other than the account number; their names become keys of the JSON sent with the
     * request, and the list is recreated on each type selection.
     */
    private List<Field> additionalFields;
    /**
     * Row whose column is accountNumber; it stays null until a type with such a row is selected,
     * and while it is null submission is refused.
     */
    private Field accountNumber;
    private RequisitesScreen requisitesScreen;
    private boolean isVisible = false;

    public boolean isShown() {
        return isVisible;
    }

    public void setRequisiteScreen(RequisitesScreen requisitesScreen) {
        this.requisitesScreen = requisitesScreen;
    }

    /**
     * One inflated input row: name is the JSON key sent to the server, and viewParent is the whole
     * row, so show and hide toggle its title as well.
     */
    public static class Field {
        public String name;
        private View viewParent;
        public EditText editText;
        public int fieldIdx;
        public String lastValue;

        public Field(String name, View v, EditText editText, int fieldIdx) {
            this.name = name;
            this.viewParent = v;
            this.editText = editText;
            this.fieldIdx = fieldIdx;

            this.lastValue = "";
        }

        public boolean isRequired(List<ApiResponseGetRegistrationFields.Field> fields) {
            return fields.get(fieldIdx).visible && fields.get(fieldIdx).required;
        }

        public void show() {
            if (viewParent.getVisibility() != View.VISIBLE)
                viewParent.setVisibility(View.VISIBLE);
        }

        public void hide() {
            if (viewParent.getVisibility() != View.GONE)
                viewParent.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.requisite_create, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonBack = view.findViewById(R.id.button_back_requisite_create);
        buttonBack.setOnClickListener(v -> {
           hide();
        });

        screen = view.findViewById(R.id.requisite_create_screen);

        errorScreen = new MoneyErrorScreen();

        requisiteName = view.findViewById(R.id.requisite_create_payment_name);
        tableLayout = view.findViewById(R.id.list_requisite_fields);

        screenPaymentSystem = view.findViewById(R.id.choose_payment_system_layout);
        listPaymentTypes = view.findViewById(R.id.payment_system_list);

        ImageButton buttonPaymentSystemBack = view.findViewById(R.id.button_payment_system_back);
        buttonPaymentSystemBack.setOnClickListener(v -> {
            hidePaymentSystemScreen();
        });
        // The chooser overlay starts hidden so the form is what appears first.
        hidePaymentSystemScreen();

        isDefaultSwitch = view.findViewById(R.id.is_default_switch);
        // The switch starts checked, and show() re-checks it on every display, so an earlier
        // toggle does not carry over.
        isDefaultSwitch.setChecked(true);

        buttonCreate = view.findViewById(R.id.button_requisite_create);
        buttonCreate.setText("Добавить");
        buttonCreate.setOnClickListener(v -> {
            createRequisite();
        });

        paymentTypeLayoutButton = view.findViewById(R.id.requisite_create_payment_layout);
        paymentTypeLayoutButton.setOnClickListener(v -> {
            showPaymentSystemScreen();
        });

        // Types supplied through show(List) before the view exists are applied here, and the first
        // one fills the form. With a null or empty list the form has no rows and createRequisite
        // refuses to submit.
        if (paymentTypes != null && !paymentTypes.isEmpty()) {
            selectPaymentType(paymentTypes.get(0).bPaymentTypeId);
        }
    }

    private void createRequisite() {
        // No account-number row means no type with such a field has been loaded, so the user only
        // gets a toast.
        if (accountNumber == null) {
            Toast.makeText(getContext(), R.string.no_payment_methods, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the selected type id, the account number text, the other rows as a name-to-text
        // JSON object, an empty string, and the switch state as 1 or 0.
        TaxiApi.addRequisite(curPaymentTypeId, accountNumber.editText.getText().toString(), getJson(additionalFields), "", isDefaultSwitch.isChecked() ? 1 : 0, new ICallbackAddRequisite() {
            @Override
            public void fail(String text) {
                Timber.tag(TAG).e("Fail: " + text);
                // The error screen is pushed first and then given the failure text along with an
                // empty callback.
                pushFragment(errorScreen);
                errorScreen.show(text, () -> {});
            }

            @Override
            public void error(Throwable error) {
                Timber.tag(TAG).e("Error: " + error.getMessage());
                pushFragment(errorScreen);
                errorScreen.show(() -> {});
            }

            @Override
            public void success() {
                // The requisites list refreshes only if one was linked through setRequisiteScreen;
                // hide() then navigates back.
                if (requisitesScreen != null) requisitesScreen.refreshRequisites();
                hide();
            }
        });
    }

    public void hidePaymentSystemScreen() {
        screenPaymentSystem.setVisibility(View.GONE);
        isPaymentSystemScreenVisible = false;
    }

    private void showPaymentSystemScreen() {
        screenPaymentSystem.setVisibility(View.VISIBLE);
        isPaymentSystemScreenVisible = true;
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);

        isDefaultSwitch.setChecked(true);

        buttonCreate.setText("Добавить");
        buttonCreate.setOnClickListener(v -> {
            createRequisite();
        });

        isVisible = true;
    }

    /**
     * Each field's name maps to its current text. With an empty list the result is {}, and a
     * repeated name keeps the last row's text because put replaces the value; rows foo="1" and
     * bar="2" give {"foo":"1","bar":"2"}.
     */
    public static JSONObject getJson(List<Field> fields) {
        JSONObject obj = new JSONObject();

        try {
            for (int i = 0; i < fields.size(); i++) {
                obj.put(fields.get(i).name, fields.get(i).editText.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public void hide() {
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Attached to every row, so a keystroke in any row re-evaluates the button. Example: account
     * "123" with additional rows "" and "x" leaves it disabled; once the empty row gets text it
     * becomes enabled.
     */
    private final TextWatcher editFieldsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The account number field may not exist yet while the fields are being built
            boolean isEnabled = accountNumber != null && accountNumber.editText.getText().toString()
                    .length() != 0;
            if (isEnabled) {
                // additionalFields is non-null here because accountNumber is only set by
                // createFieldItem, after selectPaymentType has created the list.
                for (int i = 0; i < additionalFields.size(); i++) {
                    if (additionalFields.get(i).editText.length() == 0) {
                        isEnabled = false;
                        break;
                    }
                }
            }

            setCreateButtonEnabled(isEnabled);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setCreateButtonEnabled(boolean enabled) {
        buttonCreate.setEnabled(enabled);
        if (enabled) {
            buttonCreate.setAlpha(1f);
        } else {
            buttonCreate.setAlpha(0.3f);
        }
    }

    private void createFieldItem(JSONObject obj) {
        View itemParent = LayoutInflater.from(getContext()).inflate(R.layout.requisite_item_edit, tableLayout, false);

        String name = "";
        String nameRu = "";
        String column = "";

        // A missing key throws at the first absent getString, leaving that value and the later
        // ones empty; column then stays empty, so the row goes into additionalFields.
        try {
            name = obj.getString("name");
            nameRu = obj.getString("nameRu");
            column = obj.getString("column");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((TextView) itemParent.findViewById(R.id.requisite_item_edit_title)).setText(nameRu);

        EditText editText = itemParent.findViewById(R.id.requisite_item_edit_value);
        editText.addTextChangedListener(editFieldsWatcher);

        // Only a row whose column is accountNumber is kept apart; if several match, the last one
        // replaces the earlier. Every row gets fieldIdx 0.
        if (column.equals("accountNumber")) {
            accountNumber = new Field(name, itemParent, editText, 0);
        } else {
            additionalFields.add(new Field(name, itemParent, editText, 0));
        }

        // Clearing the text after the watcher is attached triggers it, so the button state
        // reflects the new set of rows.
        editText.setText("");
        tableLayout.addView(itemParent);
    }

    public void selectPaymentType(String paymentTypeId) {
        // Linear search by id: an unknown id leaves the form unchanged, and the break at the end
        // stops after the first match.
        for (int i = 0; i < paymentTypes.size(); i++) {
            if (!paymentTypes.get(i).bPaymentTypeId.equals(paymentTypeId)) continue;

            ApiResponseGetPaymentTypes.PaymentType type = paymentTypes.get(i);

            curPaymentTypeId = type.bPaymentTypeId;
            requisiteName.setText(type.paymentTypeName);
            tableLayout.removeAllViews();
            // The removed rows' account field goes with them; the new type's fields set it again.
            accountNumber = null;

            JSONArray fields = type.getFields();

            // The chooser list and its click handler are rebuilt on each selection, with the
            // adapter given the newly selected id.
            PaymentTypeAdapter adapter = new PaymentTypeAdapter(paymentTypes, getContext(), paymentTypeId);
            listPaymentTypes.setAdapter(adapter);
            listPaymentTypes.setOnItemClickListener((parent, view, position, id) -> {
                if (!parent.isEnabled() && paymentTypes != null) return;

                // Picking a row rebuilds the form for that type and closes the overlay; text typed
                // into the old rows is discarded with them.
                selectPaymentType(paymentTypes.get(position).bPaymentTypeId);
                hidePaymentSystemScreen();
            });

            // A fresh list per selection, so rows from the previous type are neither sent nor
            // checked.
            additionalFields = new ArrayList<>();
            for (int f = 0; f < fields.length(); f++) {
                try {
                    createFieldItem(fields.getJSONObject(f));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            break;
        }
    }

    /**
     * Only stores the list. Rows are built in onViewCreated or by selectPaymentType, so a list
     * passed after the view exists does not rebuild the form by itself.
     */
    public void show(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }
}
