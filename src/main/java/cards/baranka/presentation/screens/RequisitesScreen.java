/*
 * Pull-to-refresh list of the user's saved requisites. Each row expands on tap and has edit and
 * delete actions. onViewCreated sets up the header and refresh gesture, creates the create and
 * edit screens, and starts two independent requests: payment types and requisites. Rows are built
 * by createRequisitesEntryView from the requisites reply. The payment types kept in paymentTypes
 * decide whether a row's edit button is enabled, and they are handed to the create and edit
 * screens. A row built before the payment types arrive keeps a disabled edit button until the next
 * reload. Deleting a row reloads the whole list.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackPaymentTypes;
import cards.baranka.data.callbacks.ICallbackRequisites;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.utility.StopDetectableScrollView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.Arrays;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import timber.log.Timber;

public class RequisitesScreen extends Screen {

    private static final String TAG = "RequisitesScreen";

    protected RelativeLayout screen;
    protected ImageButton buttonMenu;
    protected TableLayout tableLayout;
    protected ProgressBar refreshProgress;
    protected PtrFrameLayout mPtrFrameLayout;
    protected StopDetectableScrollView scrollView;

    /**
     * Replaced with a fresh instance on each add tap, while the edit screen is created once and
     * reused for every row.
     */
    protected CreateRequisiteScreen screenCreateRequisite;
    protected EditRequisiteScreenNew screenEditRequisite;

    /**
     * Null until the first getPaymentTypes success. Later successes replace it, and a fail or
     * error leaves the previous list in place.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup vg, Bundle bd) {
        return lf.inflate(R.layout.requisites, vg, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView textTitle = view.findViewById(R.id.requisites_title);
        textTitle.setText(getTitleFromAppPage(AppPage.REQUISITES));

        buttonMenu = view.findViewById(R.id.button_menu_requisites);
        buttonMenu.setOnClickListener((View v) ->
        {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openNavDrawer();
        });

        screen = view.findViewById(R.id.requisites_screen);
        tableLayout = view.findViewById(R.id.list_requisites_entries);
        refreshProgress = view.findViewById(R.id.refresh_progress_requisites);
        refreshProgress.setAlpha(0);

        mPtrFrameLayout = view.findViewById(R.id.requisites_swipe_container);
        MaterialHeader header = new MaterialHeader(getContext());
        int[] colors = getContext().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)dpToPx(150)));
        header.setPadding(0, (int)dpToPx(0), 0, (int)dpToPx(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setResistance(5);
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        mPtrFrameLayout.setPullToRefresh(true);
        scrollView = view.findViewById(R.id.requisites_scroll);

        mPtrFrameLayout.setPtrHandler(new PtrHandler()
        {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                mPtrFrameLayout.postDelayed(() ->
                {
                    refreshRequisites();
                    scrollView.smoothScrollTo(0, 0);
                }, 100);
            }
        });

        // Created up front so backPressed can query screenCreateRequisite before the add button
        // has ever been tapped.
        screenCreateRequisite = new CreateRequisiteScreen();
        screenCreateRequisite.setRequisiteScreen(this);
        screenEditRequisite = new EditRequisiteScreenNew();
        screenEditRequisite.setRequisiteScreen(this);

        Button addRequisite = view.findViewById(R.id.button_add_requisite);
        addRequisite.setOnClickListener(v ->
        {
            // A new instance per tap, so no input from an earlier visit carries over.
            screenCreateRequisite = new CreateRequisiteScreen();
            screenCreateRequisite.setRequisiteScreen(this);
            // Receives whatever paymentTypes holds at tap time, which may still be null if that
            // request has not answered.
            screenCreateRequisite.show(paymentTypes);
            pushFragment(screenCreateRequisite);
        });

        // Both requests run concurrently, and nothing orders their replies.
        getPaymentTypes();

        refreshRequisites();
    }

    public void refreshRequisites() {
        // Clearing before the request makes the old rows disappear at once while the reload runs.
        tableLayout.removeAllViews();

        TaxiApi.getRequisites(new ICallbackRequisites()
        {
            @Override
            public void Success(List<ApiResponseGetRequisites.Requisites> data) {
                // Cleared again here, so that replies of overlapping reloads do not add up.
                tableLayout.removeAllViews();
                mPtrFrameLayout.refreshComplete();
                scrollView.smoothScrollTo(0, 0);
                // The per-row string s is only logged. For fields (a, b, c) it reads "a->b->c "
                // for each field.
                Timber.tag(TAG).e("SUCCESS");

                String s;
                for (int i = 0; i < data.size(); i++)
                {
                    Timber.tag(TAG).e(i+": "+data.get(i).paymentTypeName);

                    s = "";
                    for (int j = 0; j < data.get(i).paymentTypeFields.size(); j++)
                    {
                        s = s+data.get(i).paymentTypeFields.get(j).column+"->";
                        s = s+data.get(i).paymentTypeFields.get(j).name+"->";
                        s = s+data.get(i).paymentTypeFields.get(j).nameRu+" ";
                    }

                    // Rows are added in list order. An empty list leaves the table empty.
                    createRequisitesEntryView(data.get(i));

                    Timber.tag(TAG).e("FIELDS: "+s);
                }
            }

            @Override
            public void fail(String data) {
                Timber.tag(TAG).e("FAIL: "+data);
                // Both fail and error close the header and keep the already-cleared table empty.
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable t) {
                t.printStackTrace();
                Timber.tag(TAG).e("ERR: "+Arrays.toString(t.getStackTrace()));
                mPtrFrameLayout.refreshComplete();
            }
        });
    }

    /**
     * Only assigns paymentTypes. It does not rebuild rows that were created before the reply
     * arrived.
     */
    private void getPaymentTypes() {
        TaxiApi.getPaymentTypes(new ICallbackPaymentTypes() {
            @Override
            public void Success(List<ApiResponseGetPaymentTypes.PaymentType> data) {
                paymentTypes = data;
            }

            @Override
            public void fail(String data) {
                Timber.tag(TAG).e("Fail: " + data);
            }

            @Override
            public void error(Throwable t) {

                Timber.tag(TAG).e("Error: " + t.getMessage());
            }
        });
    }

    public void show()
    {
        screen.setVisibility(View.VISIBLE);
        refreshRequisites();
        // A new show reloads both the requisites and the payment types, again with no ordering
        // between them.
        getPaymentTypes();
    }

    public void hide()
    {
        screen.setVisibility(View.GONE);
    }

    /**
     * Closes the innermost open layer first: the payment system screen, then the create screen,
     * and only then this screen. It returns true only when this screen itself was hidden.
     */
    public boolean backPressed()
    {
        if (screenCreateRequisite.isPaymentSystemScreenVisible)
            screenCreateRequisite.hidePaymentSystemScreen();
        else if (screenCreateRequisite.isShown())
            screenCreateRequisite.hide();
        else {
            hide();
            return true;
        }

        return false;
    }

    /**
     * Builds one expandable row for a requisite and appends it to tableLayout. It falls back to
     * the activity when getContext returns null.
     */
    private View createRequisitesEntryView(ApiResponseGetRequisites.Requisites requisites)
    {
        Context ctx = getContext();
        if (ctx == null)
        {
            Timber.tag(TAG).e(" createRequisitesEntryView ctx == null getActivity ctx = "+ctx);
            ctx = getActivity();
        }
        try {
            ctx.toString();
        }catch (Exception exception)
        {
            Timber.tag(TAG).e(exception.toString());
        }

        Timber.tag(TAG).e(" createRequisitesEntryView getContext ctx = "+ctx);

        View view;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        view = inflater.inflate(R.layout.requisites_item, tableLayout, false);

        TextView textName = view.findViewById(R.id.requisite_name);
        textName.setText(requisites.paymentTypeName);

        // This default title stays when no field has column "accountNumber". If several fields
        // match, the last one's nameRu wins.
        String accountNumberTitle = "Номер счета";

        for (int i = 0; i < requisites.paymentTypeFields.size(); i++) {
            if (requisites.paymentTypeFields.get(i).column.equals("accountNumber")) {
                accountNumberTitle = requisites.paymentTypeFields.get(i).nameRu;
            }
        }

        TextView textAccountNumberTitle = view.findViewById(R.id.requisite_account_number_title);
        textAccountNumberTitle.setText(accountNumberTitle);

        TextView textAccountNumberValue = view.findViewById(R.id.requisite_account_number_value);
        textAccountNumberValue.setText(requisites.accountNumber);

        TextView textDefault = view.findViewById(R.id.requisite_default);

        // Any non-zero isDefault shows the default label, for example 1 or -1.
        if (requisites.isDefault != 0)
            textDefault.setVisibility(View.VISIBLE);
        else
            textDefault.setVisibility(View.GONE);

        RelativeLayout requisiteEntryHeader = view.findViewById(R.id.requisite_entry_header_layout);
        ExpandableLayout requisiteExpandableLayout = view.findViewById(R.id.expandable_requisite_entry);
        ImageView diamond = view.findViewById(R.id.requisite_entry_diamond);
        ImageView rotateArrow = view.findViewById(R.id.requisite_arrow);

        // Each row starts in its collapsed look: transparent header and hidden diamond.
        requisiteEntryHeader.setBackgroundResource(R.color.transparent);
        diamond.setVisibility(View.GONE);

        requisiteEntryHeader.setOnClickListener(v ->
        {
            // Anything over 10% expanded counts as open, so a row caught mid-animation at 0.5 is
            // collapsed rather than expanded again.
            if (requisiteExpandableLayout.getExpansion() > 0.1) {
                // close
                requisiteEntryHeader.setBackgroundResource(R.color.transparent);
                diamond.setVisibility(View.GONE);
                requisiteExpandableLayout.collapse();
                rotateArrow.setImageResource(R.mipmap.arrow_closed);
                textName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteNameClosed));
                textDefault.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteDefaultClosed));
            } else {
                requisiteEntryHeader.setBackgroundResource(R.drawable.green_background);
                diamond.setVisibility(View.VISIBLE);
                requisiteExpandableLayout.expand();
                rotateArrow.setImageResource(R.mipmap.arrow_opened);
                textName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteNameOpened));
                textDefault.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteDefaultOpened));
            }
        });

        TextView buttonEdit = view.findViewById(R.id.requisite_edit_button);
        boolean contains = false;
        // The requisite's id is turned into a string and compared case-insensitively. For example,
        // 7 matches "7". With no match, or with paymentTypes still null, the button is dimmed to
        // 30% and disabled.
        if (paymentTypes != null) {
            for (int i = 0; i < paymentTypes.size(); i++) {
                if (paymentTypes.get(i).bPaymentTypeId.equalsIgnoreCase("" + requisites.bPaymentTypeId)) {
                    contains = true;
                    break;
                }
            }
        }

        if (!contains) {
            buttonEdit.setAlpha(0.3f);
            buttonEdit.setEnabled(false);
        }

        // The listener is set even on a disabled button, but setEnabled(false) keeps taps from
        // triggering it.
        buttonEdit.setOnClickListener(v ->
        {
            Timber.tag(TAG).e("buttonEdit: "+requisites.id+" "+paymentTypes.toString()+" "+requisites.id+" "+requisites);
            for (int i = 0; i < paymentTypes.size(); i++)
            {
                Timber.tag(TAG).e("setOnClickListener paymentTypes: "+paymentTypes.get(i).bPaymentTypeId+" "+paymentTypes.get(i).paymentTypeName+" "+paymentTypes.get(i).paymentTypeFields);
            }
            // The requisite is given to the edit screen before pushFragment. show is posted to run
            // 100 ms later on this thread's looper, after the click handler and pushFragment have
            // returned.
            screenEditRequisite.setRequisites(paymentTypes, requisites);
            pushFragment(screenEditRequisite);
            new Handler().postDelayed(() -> {screenEditRequisite.show(paymentTypes, requisites, null);}, 100);

            Timber.tag(TAG).e("Edit: "+requisites.id);
        });


        TextView buttonDelete = view.findViewById(R.id.requisite_delete_button);

        buttonDelete.setOnClickListener(v ->
        {
            // On success the whole list reloads. A fail or error is logged and leaves the rows as
            // they are.
            TaxiApi.removeRequisiste(requisites.id, new ICallbackAddRequisite() {
                @Override
                public void success() {
                    refreshRequisites();
                }

                @Override
                public void error(Throwable t) {
                    Timber.tag(TAG).e("Delete error: " + t.getMessage());
                }

                @Override
                public void fail(String data) {
                    Timber.tag(TAG).e("Delete fail: " + data);
                }
            });

            Timber.tag(TAG).e("Delete: "+requisites.id);
        });

        tableLayout.addView(view);

        return view;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
