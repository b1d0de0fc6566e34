/*
 * Carries one incoming order to MainActivity's onOrder as plain strings, set one by one and read
 * back there. Subclasses only add fields, so every order type passes through these same accessors.
 */
package id.oxx.taxiesdriver.model;

/**
 * EventBus event: an incoming order of type 1 (quickbook). The other order types extend it, so a
 * subscriber of this type gets every incoming order.
 */
public class EventQuickBook {
    /**
     * orderType "3" marks an operator order, which MainActivity's fromApp sends to the V1
     * endpoints. timer holds the seconds left to accept; onOrder falls back to 30 when it is
     * missing or not a number.
     */
    private String orderId, orderType, name, picture, no_hp, note, timer;
    /**
     * Coordinates stay strings. MainActivity's drawRoute parses them and draws nothing when one is
     * null or not a number.
     */
    private String pickUpLatitude, pickUpLongitude, pickUpLocation;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setNo_hp(String no_hp) {
        this.no_hp = no_hp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTimer() {
        return timer;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }

    public String getPickUpLatitude() {
        return pickUpLatitude;
    }

    public void setPickUpLatitude(String pickUpLatitude) {
        this.pickUpLatitude = pickUpLatitude;
    }

    public String getPickUpLongitude() {
        return pickUpLongitude;
    }

    public void setPickUpLongitude(String pickUpLongitude) {
        this.pickUpLongitude = pickUpLongitude;
    }

    public String getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(String pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }
}
