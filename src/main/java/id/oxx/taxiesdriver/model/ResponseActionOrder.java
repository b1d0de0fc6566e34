package id.oxx.taxiesdriver.model;

/**
 * Gson target for the reply to accepting, starting or ending an order.
 */
public class ResponseActionOrder extends CoreResponseModel {
    private String order_status;

    public String getOrder_status() {
        return order_status;
    }
}
