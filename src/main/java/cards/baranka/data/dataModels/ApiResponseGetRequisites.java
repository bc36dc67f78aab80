/*
 * Envelope listing saved requisites. Each entry has an account number, an int isDefault flag,
 * extra values keyed by name and the column descriptions of its payment type. paymentTypeFields
 * starts as an empty list, so an instance built without that field still has one.
 */
package cards.baranka.data.dataModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiResponseGetRequisites extends ApiResponse {
    public List<Requisites> response;

    public static class Requisites {
        public String id;
        public String name;
        public String paymentTypeName;
        public String bPaymentTypeId;
        public String accountNumber;
        public int isDefault;
        public Map<String, String> additional;
        public List<PaymentType> paymentTypeFields = new ArrayList<>();
    }

    public static class PaymentType {
        public String column;
        public String name;
        public String nameRu;
    }
}
