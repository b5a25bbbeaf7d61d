/*
 * Holds the result of one API call as it moves between RequestService, RequestCache and callbacks.
 * It has two serialized forms: a Parcel form through writeToParcel and the Parcel constructor, and
 * a Bundle form through pack and unpack that is used with ResultReceiver.send. The Parcel form
 * carries every field. The Bundle form leaves out statusCode, so a response rebuilt by unpack
 * always reports statusCode 0. success and error each fill only some fields and leave the rest at
 * Java defaults.
 */
package net.obretro.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Response implements Parcelable {

    private static final String RESPONSE_TYPE = "net.obretro.action.response.TYPE";
    private static final String RESPONSE_DATA = "net.obretro.action.response.DATA";
    private static final String RESPONSE_CODE = "net.obretro.action.response.CODE";
    private static final String RESPONSE_EXTRAS = "net.obretro.action.response.EXTRAS";
    private static final String RESPONSE_MESSAGE = "net.obretro.action.response.MESSAGE";

    /**
     * Lets Android rebuild a Response from a Parcel through the Parcel constructor.
     */
    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    private int statusCode;
    private Bundle extras;

    private String message;
    private int resultCode;
    private String dataType;
    private Parcelable data;

    public Response() {
    }

    /**
     * The read order must match writeToParcel exactly: dataType, data, resultCode, message,
     * statusCode, extras.
     */
    public Response(Parcel in) {
        this.dataType = in.readString();
        this.data = in.readParcelable(getClass().getClassLoader());
        this.resultCode = in.readInt();
        this.message = in.readString();
        this.statusCode = in.readInt();
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    /**
     * resultCode stays at 0 and message stays null.
     */
    static Response success(int statusCode, String dataType, Parcelable data, Bundle extras) {
        Response resp = new Response();

        resp.statusCode = statusCode;
        resp.dataType = dataType;
        resp.data = data;
        resp.extras = extras;

        return resp;
    }

    static Response error(String dataType, int code, Bundle extras) {
        return error(dataType, code, null, extras);
    }

    /**
     * statusCode stays 0 and data stays null, so receivers tell failures apart by resultCode.
     */
    static Response error(String dataType, int code, String message, Bundle extras) {
        Response resp = new Response();

        resp.dataType = dataType;
        resp.resultCode = code;
        resp.message = message;
        resp.extras = extras;

        return resp;
    }

    int resultCode() {
        return resultCode;
    }

    /**
     * statusCode is not written here, so it is lost on the callback path.
     */
    Bundle pack() {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, resultCode);
        result.putString(RESPONSE_MESSAGE, message);
        result.putString(RESPONSE_TYPE, dataType);
        result.putParcelable(RESPONSE_DATA, data);
        result.putBundle(RESPONSE_EXTRAS, extras);
        return result;
    }

    /**
     * Missing keys come back as 0 or null, as Bundle getters do by default.
     */
    public static Response unpack(Bundle from) {
        Response resp = new Response();

        resp.resultCode = from.getInt(RESPONSE_CODE);
        resp.message = from.getString(RESPONSE_MESSAGE);
        resp.data = from.getParcelable(RESPONSE_DATA);
        resp.dataType = from.getString(RESPONSE_TYPE);
        resp.extras = from.getBundle(RESPONSE_EXTRAS);

        return resp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to the field order here must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dataType);
        dest.writeParcelable(this.data, flags);
        dest.writeInt(this.resultCode);
        dest.writeString(this.message);
        dest.writeInt(this.statusCode);
        dest.writeBundle(this.extras);
    }

    public int statusCode() {
        return statusCode;
    }

    public String message() {
        return message;
    }

    public Parcelable data() {
        return data;
    }

    public Bundle extras() {
        return extras;
    }

    public String dataType() {
        return dataType;
    }

}
