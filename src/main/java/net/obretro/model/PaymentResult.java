/*
 * Result of a payment request parsed from JSON: a status word, a numeric status code, a message,
 * tariff and order ids, and an optional nested Payment read from the "subscription" object.
 * Callers test the outcome through isSuccess and the two already-activated checks. Both the outer
 * class and Payment move through a Parcel, each writing and reading its fields in one fixed order.
 */
package net.obretro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResult implements Parcelable {

    public static final JsonCreator<PaymentResult> CREATOR = new JsonCreator<PaymentResult>() {
        @Override
        public PaymentResult createFromParcel(Parcel in) {
            return new PaymentResult(in);
        }

        @Override
        public PaymentResult[] newArray(int size) {
            return new PaymentResult[size];
        }

        @Override
        public PaymentResult createFromJson(JSONObject in) throws JSONException {
            return new PaymentResult(in);
        }
    };

    /**
     * Status codes that isAlreadyActivated and isAlreadyActivatedOnDevice compare against.
     */
    private static final int STATUS_CODE_ALREADY_ACTIVATED = 4;
    private static final int STATUS_CODE_ALREADY_ACTIVATED_ON_DEVICE = 13;

    private String status;
    private String message;
    private int statusCode;
    private int tariffId;
    private int orderId;
    private Payment payment;

    /**
     * Every key is optional. Missing strings become "" and missing ints become 0, except orderId,
     * which defaults to -1 so that an absent order differs from order 0.
     */
    private PaymentResult(JSONObject data) throws JSONException {
        this.status = data.optString("status");
        this.statusCode = data.optInt("status_code");
        this.message = data.optString("message");
        this.tariffId = data.optInt("tariff_id");
        this.orderId = data.optInt("order_id", -1);
        // A missing "subscription" key leaves payment null, so getPayment can return null.
        this.payment = data.has("subscription") ? new Payment(data.getJSONObject("subscription")) : null;
    }

    /**
     * Read order must match writeToParcel: status, statusCode, message, tariffId, orderId,
     * payment.
     */
    private PaymentResult(Parcel in) {
        this.status = in.readString();
        this.statusCode = in.readInt();
        this.message = in.readString();
        this.tariffId = in.readInt();
        this.orderId = in.readInt();
        this.payment = in.readParcelable(Payment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeInt(statusCode);
        dest.writeString(message);
        dest.writeInt(tariffId);
        dest.writeInt(orderId);
        // A null payment is written as a null marker, and readParcelable then returns null on the
        // other side.
        dest.writeParcelable(payment, flags);
    }

    public Payment getPayment() {
        return payment;
    }

    public String getStatus() { return status; }

    public int getStatusCode() { return statusCode; }

    public String getMessage() {
        return message;
    }

    public int getOrderId() {
        return orderId;
    }

    public boolean isSuccess() {
        // The comparison ignores case, so "OK" and "ok" both count; statusCode is not consulted.
        return "ok".equalsIgnoreCase(status);
    }

    public boolean isAlreadyActivated() {
        return statusCode == STATUS_CODE_ALREADY_ACTIVATED;
    }

    public boolean isAlreadyActivatedOnDevice() {
        return statusCode == STATUS_CODE_ALREADY_ACTIVATED_ON_DEVICE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The message is URL-encoded, so spaces and quotes in it appear as percent escapes;
        // orderId and payment are left out.
        return "{" +
                "status='" + status + '\'' +
                ", message='" + Uri.encode(message) + '\'' +
                ", status_code=" + statusCode +
                ", tariff_id=" + tariffId +
                '}';
    }

    /**
     * Subscription details carried inside a payment result. It has only a Parcel CREATOR, so JSON
     * input reaches it only through the PaymentResult constructor.
     */
    public static class Payment implements Parcelable {
        private String type;
        private String title;
        private String expiration;

        protected Payment(Parcel in) {
            type = in.readString();
            title = in.readString();
            expiration = in.readString();
        }

        protected Payment(JSONObject in) {
            // The type comes from the "product" key; absent keys give empty strings.
            this.type = in.optString("product");
            this.title = in.optString("title");
            this.expiration = in.optString("expiration_date");
        }

        public boolean isTV() {
            // Both checks ignore case, and a type that is neither "tv" nor "main" makes both
            // false.
            return "tv".equalsIgnoreCase(type);
        }

        public boolean isMain() {
            return "main".equalsIgnoreCase(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(title);
            dest.writeString(expiration);
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getExpiration() {
            return expiration;
        }

        public static final Creator<Payment> CREATOR = new Creator<Payment>() {
            @Override
            public Payment createFromParcel(Parcel in) {
                return new Payment(in);
            }

            @Override
            public Payment[] newArray(int size) {
                return new Payment[size];
            }
        };
    }
}
