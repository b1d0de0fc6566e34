package id.oxx.taxiesdriver.model;

/**
 * EventBus event: any other push message, to be shown to the driver.
 */
public class EventOther {
    private String message, no_hp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNo_hp(String no_hp) {
        this.no_hp = no_hp;
    }
}
