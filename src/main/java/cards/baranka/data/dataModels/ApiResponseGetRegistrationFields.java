package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseGetRegistrationFields extends ApiResponse {
    public Response response;

    public static class Response {
        public List<Field> fields;
        public boolean autoRegistration;

        public boolean isAutoRegistration() {
            return autoRegistration;
        }
    }

    /**
     * One form field; type is text, date, select, checkbox or photo. values are the choices of a
     * select field, value is the current value.
     */
    public static class Field {
        public String id;
        public String name;
        public String type;
        public String value;
        public String[] values;
        public boolean visible;
        public boolean required;
        public boolean submitOnChange;
    }
}
