package cards.baranka.data.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The envelope every answer carries. Each subclass declares its own response field.
 */
public class ApiResponse implements Serializable {
    private boolean result;
    private String error;
    @SerializedName("error_type")
    private String errorType;

    public boolean getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public String getErrorType() {
        return errorType;
    }
}
