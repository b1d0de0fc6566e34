package id.oxx.taxiesdriver.model;

/**
 * Gson target for a reply with a success flag and a message.
 */
public class ShortResponse extends CoreResponseModel {
    private String message;

    public String getMessage() {
        return message;
    }
}
