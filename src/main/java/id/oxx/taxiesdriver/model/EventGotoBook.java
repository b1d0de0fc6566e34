package id.oxx.taxiesdriver.model;

/**
 * EventBus event: an incoming order of type 2 (gotobook), which also names the drop-off.
 */
public class EventGotoBook extends EventQuickBook {
    private String dropLatitude, dropLongitude, dropLocation;

    public String getDropLatitude() {
        return dropLatitude;
    }

    public void setDropLatitude(String dropLatitude) {
        this.dropLatitude = dropLatitude;
    }

    public String getDropLongitude() {
        return dropLongitude;
    }

    public void setDropLongitude(String dropLongitude) {
        this.dropLongitude = dropLongitude;
    }

    public void setDropLocation(String dropLocation) {
        this.dropLocation = dropLocation;
    }
}
