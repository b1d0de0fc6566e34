package id.oxx.taxiesdriver.model;

/**
 * Gson target for the server's success flag, which every reply carries.
 */
public class CoreResponseModel {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
