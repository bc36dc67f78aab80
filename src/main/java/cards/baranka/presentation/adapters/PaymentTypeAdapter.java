/*
 * Feeds a list view with payment types, one row per list item, each showing its name. A row's
 * check mark shows only when its bPaymentTypeId equals the selectedId given at construction. The
 * selection is fixed for the adapter's life, so marking another type needs a new adapter. A null
 * list shows no rows.
 */
package cards.baranka.presentation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;

/**
 * Payment types of the choice overlay, one row per type in list order; the selected one is marked.
 */
public class PaymentTypeAdapter extends BaseAdapter {

    private final List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;
    private final Context context;
    private final String selectedId;

    public PaymentTypeAdapter(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes, Context context, String selectedId) {
        this.paymentTypes = paymentTypes;
        this.context = context;
        this.selectedId = selectedId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never asked for a row.
        return paymentTypes == null ? 0 : paymentTypes.size();
    }

    @Override
    public ApiResponseGetPaymentTypes.PaymentType getItem(int position) {
        return paymentTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow the list order, not the payment type.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; otherwise it inflates with the stored context, or
        // with the parent's when that context is null.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context != null ? context : parent.getContext()).inflate(R.layout.item_payment_type, parent, false);
        ApiResponseGetPaymentTypes.PaymentType type = getItem(position);
        ((TextView) view.findViewById(R.id.payment_type_name)).setText(type.paymentTypeName);
        ImageView check = view.findViewById(R.id.payment_type_selected);
        // INVISIBLE keeps the mark's space so the names stay aligned; a type with a null id is
        // never marked, and a selectedId of "2" marks only the type whose id is "2".
        check.setVisibility(type.bPaymentTypeId != null && type.bPaymentTypeId.equals(selectedId) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
