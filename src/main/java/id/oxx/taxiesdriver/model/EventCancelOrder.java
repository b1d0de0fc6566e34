package id.oxx.taxiesdriver.model;

/**
 * EventBus event: the passenger canceled, while the order was waiting or on its way.
 */
public class EventCancelOrder {
    private String cancel_type, no_hp;

    public void setCancel_type(String cancel_type) {
        this.cancel_type = cancel_type;
    }

    public void setNo_hp(String no_hp) {
        this.no_hp = no_hp;
    }
}
