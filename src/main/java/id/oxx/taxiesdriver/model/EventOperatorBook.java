package id.oxx.taxiesdriver.model;

/**
 * EventBus event: an incoming order of type 3, booked by the operator, with a pick-up text only.
 */
public class EventOperatorBook extends EventQuickBook {
}
