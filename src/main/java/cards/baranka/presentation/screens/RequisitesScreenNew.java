/*
 * Shows the user's saved payment requisites as expandable rows in a table, with pull-to-refresh,
 * an add button and per-row edit and delete actions. TaxiApi sends two lists on separate requests,
 * the requisites and the payment types, and they can arrive in either order. The payment-types
 * result decides whether the add button shows and which rows get an enabled edit button. Rows
 * built before the types arrive are rebuilt once they do. Bank dictionary data is loaded once and
 * handed, with the types, to the create and edit screens, which are given this screen as their
 * parent.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cards.baranka.JumpApplication;
import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackPaymentTypes;
import cards.baranka.data.callbacks.ICallbackRequisites;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.dataModels.DictionaryItemRes;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.repo.DictionaryRepo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.utility.StopDetectableScrollView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import timber.log.Timber;

public class RequisitesScreenNew extends Screen {

    /**
     * Tag for every Timber log line written by this screen.
     */
    private static final String TAG = "RequisitesScreenNew";
    private RelativeLayout screen;
    private TableLayout tableLayout;
    private StopDetectableScrollView scrollView;

    protected PtrFrameLayout mPtrFrameLayout;
    private Button buttonAddRequisite;

    /**
     * The create screen is replaced on each add click, but the edit screen made in onViewCreated
     * is shared by every row.
     */
    private CreateRequisiteScreenNew screenCreateRequisite;
    private EditRequisiteScreenNew screenEditRequisite;

    /**
     * Stays null until the first successful payment-types response. The difference between null
     * and an empty list matters to the rebuild check in getPaymentTypes.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;

    private DictionaryRepo dictionaryRepo = new DictionaryRepo();
    /**
     * Stays null until the bank info callback fires. It is passed as it is to the child screens,
     * so they can get null if opened first.
     */
    private DictionaryItemRes dictionaryItemRes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.requisites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.requisites_title)).setText(getTitleFromAppPage(AppPage.REQUISITES));

        view.findViewById(R.id.button_menu_requisites).setOnClickListener(v -> {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });
        screen = view.findViewById(R.id.requisites_screen);
        tableLayout = view.findViewById(R.id.list_requisites_entries);

        ProgressBar refreshProgress = view.findViewById(R.id.refresh_progress_requisites);
        // Alpha 0 keeps the progress bar in the layout but invisible.
        refreshProgress.setAlpha(0f);

        mPtrFrameLayout = view.findViewById(R.id.requisites_swipe_container);
        final MaterialHeader header = new MaterialHeader(getContext());
        int[] colors = requireContext().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        // Width MATCH_PARENT, so the refresh header spans the full width and is 150dp tall.
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(150));
        header.setLayoutParams(lp);
        header.setPadding(0, (int) dpToPx(0), 0, (int) dpToPx(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // Header stays at least 500 ms while loading and takes 500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setResistance(5f);
        // Refresh starts once the pull passes 0.02 of the header height, so 150dp × 0.02 = 3dp.
        // Resistance 5 makes the finger travel further than the header moves.
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        mPtrFrameLayout.setPullToRefresh(true);
        scrollView = view.findViewById(R.id.requisites_scroll);

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header){
                // Tests scrollView, not the content argument, so a pull starts a refresh only when
                // the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The header is closed later by the requisites callbacks, on success, fail or
                // error. The payment-types request never closes it.
                mPtrFrameLayout.postDelayed(() -> {
                    getPaymentTypes();
                    refreshRequisites();
                    scrollView.smoothScrollTo(0, 0);
                }, 100);
            }

        });

        // Built here so edit buttons on rows made before any add click already have a target
        // screen.
        screenCreateRequisite = new CreateRequisiteScreenNew();
        screenCreateRequisite.setRequisiteScreen(this);
        screenEditRequisite = new EditRequisiteScreenNew();
        screenEditRequisite.setRequisiteScreen(this);

        buttonAddRequisite = view.findViewById(R.id.button_add_requisite);

        buttonAddRequisite.setOnClickListener(v -> {
            // A fresh create screen per click. show runs 100 ms after pushFragment and reads
            // paymentTypes and dictionaryItemRes at that moment, so either can still be null.
            screenCreateRequisite = new CreateRequisiteScreenNew();
            screenCreateRequisite.setRequisiteScreen(this);
            pushFragment(screenCreateRequisite);

            Handler handler = new Handler();
            handler.postDelayed(() -> screenCreateRequisite.show(paymentTypes, dictionaryItemRes), 100);
        });

        // Bank info is requested only here, while the other two requests also repeat in onResume,
        // show and pull-to-refresh.
        getPaymentTypes();
        refreshRequisites();
        initBankItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display this follows onViewCreated, so both requests go out twice. Each
        // requisites success clears the table before adding rows, so rows are not doubled.
        getPaymentTypes();
        refreshRequisites();
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
        refreshRequisites();
        getPaymentTypes();
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
    }

    public void refreshRequisites() {
        // Clearing now leaves the table empty while loading. Success clears again because an
        // overlapping request may have filled it in the meantime.
        tableLayout.removeAllViews();

        TaxiApi.getRequisites(new ICallbackRequisites() {
            @Override
            public void Success(List<ApiResponseGetRequisites.Requisites> requisites) {
                mPtrFrameLayout.refreshComplete();
                scrollView.smoothScrollTo(0, 0);

                Timber.tag(TAG).e("SUCCESS");
                tableLayout.removeAllViews();

                // Each requisite becomes one row. The StringBuilder only gathers its fields for
                // the log.
                for (ApiResponseGetRequisites.Requisites r : requisites) {
                    Timber.tag(TAG).e(r.paymentTypeName);
                    StringBuilder sb = new StringBuilder();
                    for (ApiResponseGetRequisites.PaymentType f : r.paymentTypeFields) {
                        sb.append(f.column).append("->").append(f.name).append("->").append(f.nameRu).append(" ");
                    }
                    // Each row's edit button depends on paymentTypes at the moment the row is
                    // built. Rows built before payment types arrive are built again when they do.
                    createRequisitesEntryView(r);
                    Timber.tag(TAG).e("FIELDS: %s", sb);
                }
            }

            @Override
            public void fail(String message) {
                Timber.tag(TAG).e("FAIL: %s", message);
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable t) {
                t.printStackTrace();
                Timber.e(t);
                mPtrFrameLayout.refreshComplete();
            }
        });
    }

    private void initBankItems() {
        dictionaryRepo.getBankInfo(new DictionaryRepo.DataCallback<DictionaryItemRes>() {
            @Override
            public void onSuccess(DictionaryItemRes data) {
                dictionaryItemRes = data;
            }

            @Override
            public void onFailure(Throwable throwable) {}
        });
    }

    private void getPaymentTypes() {
        TaxiApi.getPaymentTypes(new ICallbackPaymentTypes() {
            @Override
            public void Success(List<ApiResponseGetPaymentTypes.PaymentType> list) {
                Timber.tag(TAG).e(" Success");

                // A null or empty list hides the add button. Any other list shows it.
                if (list == null || (list.size() == 0)) {
                    buttonAddRequisite.setVisibility(View.GONE);
                    Timber.tag(TAG).e(" paymentTypes == null || (paymentTypes.size() == 0)");
                } else {
                    Timber.tag(TAG).e(" paymentTypes.size() %s", list.size());
                    buttonAddRequisite.setVisibility(View.VISIBLE);
                }
                // Computed before paymentTypes is assigned. Example: requisites arrive first with
                // paymentTypes null, so every edit button is disabled. When types arrive this is
                // true and the rows are rebuilt. Later responses find paymentTypes set and do not
                // reload. A null response leaves it null, so the next one can trigger a rebuild
                // again.
                boolean rowsWithoutTypes = paymentTypes == null && tableLayout.getChildCount() > 0;
                paymentTypes = list;
                if (rowsWithoutTypes) refreshRequisites();
            }

            @Override
            public void fail(String s) {
                Timber.tag(TAG).e("Fail: %s", s);
            }

            @Override
            public void error(Throwable e) {
                Timber.tag(TAG).e("Error: %s", e.getMessage());
            }
        });
    }

    private void createRequisitesEntryView(final ApiResponseGetRequisites.Requisites requisites) {
        // Inflated with the application context and attach false. It is added to the table only at
        // the end of this method.
        final View view = LayoutInflater.from(JumpApplication.Companion.getApplicationContext())
                .inflate(R.layout.requisites_item, tableLayout, false);

        TextView name = view.findViewById(R.id.requisite_name);
        // Falls back to the payment type name when the requisite's own name is null or empty.
        if (requisites.name != null && !requisites.name.isEmpty()) {
            name.setText(requisites.name);
        } else {
            name.setText(requisites.paymentTypeName);
        }

        //Номер счета
        String accountNumberTitle = "Номер счета";
        // When several fields have column accountNumber, the last one sets the title. Its nameRu
        // is used even if null.
        for (ApiResponseGetRequisites.PaymentType p : requisites.paymentTypeFields) {
            if (p.column != null && p.column.equals("accountNumber")) {
                accountNumberTitle = p.nameRu;
            }
        }

        TextView accountNumberTitleView = view.findViewById(R.id.requisite_account_number_title);
        accountNumberTitleView.setText(accountNumberTitle);

        TextView accountNumber = view.findViewById(R.id.requisite_account_number_value);
        accountNumber.setText(requisites.accountNumber);

        TextView def = view.findViewById(R.id.requisite_default);
        // Any nonzero isDefault shows the default label.
        if (requisites.isDefault != 0) {
            def.setVisibility(View.VISIBLE);
        } else {
            def.setVisibility(View.GONE);
        }

        RelativeLayout headerLayout = view.findViewById(R.id.requisite_entry_header_layout);
        final ExpandableLayout expandableLayout = view.findViewById(R.id.expandable_requisite_entry);
        ImageView diamond = view.findViewById(R.id.requisite_entry_diamond);
        ImageView arrow = view.findViewById(R.id.requisite_arrow);
        // Every row starts in the collapsed look, and the click handler swaps between the two
        // looks.
        headerLayout.setBackgroundResource(R.color.transparent);
        diamond.setVisibility(View.GONE);

        headerLayout.setOnClickListener(v -> {
            // Expansion above 0.1 counts as open, so a tap while a row is still opening collapses
            // it.
            if (expandableLayout.getExpansion() > 0.1) {
                headerLayout.setBackgroundResource(R.color.transparent);
                diamond.setVisibility(View.GONE);
                expandableLayout.collapse();
                arrow.setImageResource(R.mipmap.arrow_closed);
                name.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRequisiteNameClosed));
                def.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRequisiteDefaultClosed));
            } else {
                headerLayout.setBackgroundResource(R.drawable.green_background);
                diamond.setVisibility(View.VISIBLE);
                expandableLayout.expand();
                arrow.setImageResource(R.mipmap.arrow_opened);
                name.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRequisiteNameOpened));
                def.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRequisiteDefaultOpened));
            }
        });

        final TextView editButton = view.findViewById(R.id.requisite_edit_button);
        // Edit is allowed only if some offered type's id matches the requisite's id as a string,
        // ignoring case. For example, requisite id 5 matches "5". With no match, or paymentTypes
        // null, the button is dimmed to 0.3 and disabled, so its listener gets no clicks.
        boolean paymentTypeOffered = false;
        if (paymentTypes != null) {
            for (ApiResponseGetPaymentTypes.PaymentType p : paymentTypes) {
                if (p.bPaymentTypeId.equalsIgnoreCase(String.valueOf(requisites.bPaymentTypeId))) {
                    paymentTypeOffered = true;
                    break;
                }
            }
        }
        if (!paymentTypeOffered) {
            editButton.setAlpha(0.3f);
            editButton.setEnabled(false);
        }

        editButton.setOnClickListener(v -> {

            // The shared edit screen receives the lists before it is pushed. Both show overloads
            // then run 100 ms later with the values current at that time.
            screenEditRequisite.setRequisites(paymentTypes, requisites);
            pushFragment(screenEditRequisite);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                screenEditRequisite.show(paymentTypes, requisites, dictionaryItemRes);
                screenEditRequisite.show();
            }, 100);

            Timber.tag(TAG).e("Edit: %s", requisites.id);
        });

        TextView deleteButton = view.findViewById(R.id.requisite_delete_button);
        deleteButton.setOnClickListener(v -> {
            // On success the whole table is reloaded. On failure the row stays and only a log
            // entry is written.
            TaxiApi.removeRequisiste(requisites.id, new ICallbackAddRequisite() {
                @Override
                public void success() {
                    Timber.tag(TAG).e("Removed");
                    refreshRequisites();
                }

                @Override
                public void fail(String s) {
                    Timber.tag(TAG).e("Error: %s", s);
                }

                @Override
                public void error(Throwable throwable) {
                    Timber.tag(TAG).e("Error: %s", throwable.getMessage());
                }
            });

            // Logged as soon as the request is sent, before any response.
            Timber.tag(TAG).e("Delete: %s", requisites.id);
        });

        tableLayout.addView(view);
    }

    @Override
    public boolean isCurrentScreenVisible() {
        // Visibility follows the root layout that show and hide toggle.
        return screen.getVisibility() == View.VISIBLE;
    }
}
