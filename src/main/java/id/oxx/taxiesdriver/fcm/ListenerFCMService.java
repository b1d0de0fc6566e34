/*
 * Turns incoming FCM data messages into events on the default EventBus, choosing by the
 * "transaction_type" entry. order_is_coming builds an EventQuickBook, EventGotoBook or
 * EventOperatorBook for order_type "1", "2" or "3". cancel_on_waiting and cancel_on_order post an
 * EventCancelOrder, and any other type posts an EventOther. The static isBusOrderComingPosted flag
 * lets only one order event through until a cancel clears it, and cancel_on_order is forwarded
 * only when its order_id equals MainActivity.id_order.
 */
package id.oxx.taxiesdriver.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.oxx.taxiesdriver.model.EventCancelOrder;
import id.oxx.taxiesdriver.model.EventGotoBook;
import id.oxx.taxiesdriver.model.EventOperatorBook;
import id.oxx.taxiesdriver.model.EventOther;
import id.oxx.taxiesdriver.model.EventQuickBook;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ListenerFCMService extends FirebaseMessagingService {
    /**
     * This flag is static, so it is shared by every instance in the process. It is set once an
     * incoming order is posted. While it is true, later order_is_coming messages are parsed but
     * not posted. A cancel_on_waiting, a cancel_on_order that matches the current order, and the
     * main screen once it holds no order clear it.
     */
    public static boolean isBusOrderComingPosted = false;
    private String TAG = this.getClass().getSimpleName();
    private SharedPreferences.Editor editSpPenumpang;
    private SharedPreferences sharedPrefPenumpang;
    /**
     * Each order branch overwrites only the fields it reads, so fields it skips keep values from
     * an earlier message; only the fields set in the current branch go into the posted model.
     */
    private String sOrderId, sName, sPicture, sNoHp, sNote;
    private String sPickUpLatitude, sPickUpLongitude, sPickUpLocation;
    private String sDropLatitude, sDropLongitude, sDropLocation;
    private String sMerchantName;
    private String timer;
    /**
     * The process-wide default bus, so any subscriber registered on EventBus.getDefault() receives
     * these events.
     */
    private EventBus bus = EventBus.getDefault();

    public ListenerFCMService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage firebaseMessage) {
        super.onMessageReceived(firebaseMessage);
        String from = firebaseMessage.getFrom();
        String id = firebaseMessage.getMessageId();
        String body = firebaseMessage.getData().toString();
        // order_type is read for every message but is compared only inside the order_is_coming
        // branch.
        String order_type = firebaseMessage.getData().get("order_type");
        String transaction_type = firebaseMessage.getData().get("transaction_type");
        Log.d(TAG, "onMessageReceived: from = " + from + ", id = " + id + " , Message Body = " + body);

        // Received order
        if (transaction_type.equals("order_is_coming")) {

            if (order_type.equals("1")) {
                //quickbook order
                Map<String, String> params = firebaseMessage.getData();
                // String.valueOf turns a missing key into the text "null" rather than a null
                // reference; for example, an order without "note" posts a model whose note is
                // "null".
                sOrderId = String.valueOf(params.get("order_id"));
                sName = String.valueOf(params.get("name"));
                sPicture = String.valueOf(params.get("picture"));
                sNoHp = String.valueOf(params.get("no_hp"));
                sPickUpLatitude = String.valueOf(params.get("latitude"));
                sPickUpLongitude = String.valueOf(params.get("longitude"));
                sPickUpLocation = String.valueOf(params.get("location"));
                sNote = String.valueOf(params.get("note"));
                timer = String.valueOf(params.get("timer"));

                //Post event
                EventQuickBook model = new EventQuickBook();
                model.setOrderId(sOrderId);
                // The order type is passed along so subscribers can see which of the three payload
                // shapes arrived.
                model.setOrderType(order_type);
                model.setName(sName);
                model.setPicture(sPicture);
                model.setNo_hp(sNoHp);
                model.setNote(sNote);
                model.setPickUpLatitude(sPickUpLatitude);
                model.setPickUpLongitude(sPickUpLongitude);
                model.setPickUpLocation(sPickUpLocation);
                model.setTimer(timer);

                // only the first incoming order is posted until it is cancelled
                if (!isBusOrderComingPosted) {
                    // If an order was already posted, this model is built and then dropped; a
                    // second order arriving before a cancel is never delivered.
                    bus.post(model);
                    isBusOrderComingPosted = true;
                }
            } else if (order_type.equals("2")) {
                //gotobook order
                Map<String, String> params = firebaseMessage.getData();
                sOrderId = String.valueOf(params.get("order_id"));
                sName = String.valueOf(params.get("name"));
                sPicture = String.valueOf(params.get("picture"));
                sNoHp = String.valueOf(params.get("no_hp"));
                sNote = String.valueOf(params.get("note"));
                // Goto-book orders use the "_from" keys for pickup and the "_to" keys for
                // drop-off, unlike the plain "latitude"/"longitude" keys of quick-book orders.
                sPickUpLatitude = String.valueOf(params.get("latitude_from"));
                sPickUpLongitude = String.valueOf(params.get("longitude_from"));
                sPickUpLocation = String.valueOf(params.get("location_from"));
                sDropLatitude = String.valueOf(params.get("latitude_to"));
                sDropLongitude = String.valueOf(params.get("longitude_to"));
                sDropLocation = String.valueOf(params.get("location_to"));
                timer = String.valueOf(params.get("timer"));

                //Post event
                EventGotoBook model = new EventGotoBook();
                model.setOrderId(sOrderId);
                model.setOrderType(order_type);
                model.setName(sName);
                model.setPicture(sPicture);
                model.setNo_hp(sNoHp);
                model.setNote(sNote);
                model.setPickUpLatitude(sPickUpLatitude);
                model.setPickUpLongitude(sPickUpLongitude);
                model.setPickUpLocation(sPickUpLocation);
                model.setDropLatitude(sDropLatitude);
                model.setDropLongitude(sDropLongitude);
                model.setDropLocation(sDropLocation);
                model.setTimer(timer);

                if (!isBusOrderComingPosted) {
                    bus.post(model);
                    isBusOrderComingPosted = true;
                }
            } else if (order_type.equals("3")) {
                //opratorbook order
                Map<String, String> params = firebaseMessage.getData();
                sOrderId = String.valueOf(params.get("order_id"));
                sName = String.valueOf(params.get("name"));
                sPicture = String.valueOf(params.get("picture"));
                sNoHp = String.valueOf(params.get("no_hp"));
                // Operator-book orders carry only a pickup location text, with no coordinates or
                // drop-off.
                sPickUpLocation = String.valueOf(params.get("location"));
                sNote = String.valueOf(params.get("note"));
                timer = String.valueOf(params.get("timer"));

                //Post event
                EventOperatorBook model = new EventOperatorBook();
                model.setOrderId(sOrderId);
                model.setOrderType(order_type);
                model.setName(sName);
                model.setPicture(sPicture);
                model.setNo_hp(sNoHp);
                model.setNote(sNote);
                model.setPickUpLocation(sPickUpLocation);
                model.setTimer(timer);

                if (!isBusOrderComingPosted) {
                    bus.post(model);
                    isBusOrderComingPosted = true;
                }
            } else {
                // An unrecognised order_type posts nothing and leaves isBusOrderComingPosted
                // unchanged.
                Log.d(TAG, "Order without transaction_type received");
            }

        } else if (transaction_type.equals("cancel_on_waiting")) {
            //cancel on waiting
            EventCancelOrder eventCancelOrder = new EventCancelOrder();
            // This cancel carries no order id or phone number and resets the flag whatever order
            // is pending.
            eventCancelOrder.setCancel_type(transaction_type);
            bus.post(eventCancelOrder);
            isBusOrderComingPosted = false;

        } else if (transaction_type.equals("cancel_on_order")) {
            //Cancel on order
            Map<String, String> prm = firebaseMessage.getData();

            String sNoHP = String.valueOf(prm.get("no_hp"));
            // This local sOrderId shadows the field, so the stored order id from the last order
            // message is not changed.
            String sOrderId = String.valueOf(prm.get("order_id"));

            //post event
            EventCancelOrder eventCancelOrder = new EventCancelOrder();
            eventCancelOrder.setCancel_type(transaction_type);
            eventCancelOrder.setNo_hp(sNoHP);
            // The cancel is posted and the flag cleared only on an exact id match; for example,
            // with id_order "12", a cancel for "13" is only logged, and the flag stays set.
            if (MainActivity.id_order != null) {
                if (MainActivity.id_order.equals(sOrderId)) {
                    bus.post(eventCancelOrder);
                    isBusOrderComingPosted = false;
                } else Log.d(TAG, "id order not match for cancel");

            } else Log.d(TAG, "not have id order for cancel");

        } else {
            //Other
            Map<String, String> prm = firebaseMessage.getData();

            // Any other transaction type forwards its message and no_hp as an EventOther and
            // leaves isBusOrderComingPosted as it was.
            String pesan = String.valueOf(prm.get("message"));
            String sNoHP = String.valueOf(prm.get("no_hp"));

            EventOther eventOther = new EventOther();
            eventOther.setMessage(pesan);
            eventOther.setNo_hp(sNoHP);
            bus.post(eventOther);
        }

    }

}
