/*
 * Envelope listing payment types, each with an id, a name and its field descriptions held as a
 * Gson JsonArray. getFields converts that array to an org.json JSONArray by printing it and
 * parsing the text again.
 */
package cards.baranka.data.dataModels;

import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class ApiResponseGetPaymentTypes extends ApiResponse {
    public List<PaymentType> response;

    public static class PaymentType {
        public String bPaymentTypeId;
        public String paymentTypeName;
        /**
         * The field descriptions as read: objects with name, nameRu, column, required and url.
         */
        public JsonArray paymentTypeFields;

        /**
         * A null paymentTypeFields prints as "null", which JSONArray rejects; that case and any
         * other unparsable text give an empty array.
         */
        public JSONArray getFields() {
            try {
                return new JSONArray(String.valueOf(paymentTypeFields));
            } catch (JSONException e) {
                return new JSONArray();
            }
        }
    }
}
