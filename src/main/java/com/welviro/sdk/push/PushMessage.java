package com.welviro.sdk.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Wrapper class containing information about a Push Notification.  Will only contain fields from the Push Notification that
 * were actually provided.
 */
public class PushMessage implements Parcelable
{
    /**
     * The various Push Message types that can occur
     */
    public enum PushMessageType
    {
        /**
         * Incoming type strings are matched against these values without regard to case, so
         * "ORDER" parses as Order.
         */
        Campaign("campaign"), Order("order"), Error("error"), Unknown("<unknown>");

        private String value;

        private PushMessageType(String value)
        {
            this.value = value;
        }

        public boolean matches(String type)
        {
            // A null type never matches, because equalsIgnoreCase returns false for a null
            // argument.
            return (value != null) && value.equalsIgnoreCase(type);
        }
    }

    /**
     * Stays Unknown when no type, or an unrecognised type, is supplied.
     */
    private PushMessageType type = PushMessageType.Unknown;
    private String alert;
    private String campaignId;
    private String orderId;
    private String username;
    private String poNumber;
    private String deliveryTime;

    public static Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>()
    {

        @Override
        public PushMessage createFromParcel(Parcel source)
        {
            return readPushMessage(source);
        }

        @Override
        public PushMessage[] newArray(int size)
        {
            return newPushMessageArray(size);
        }

        // The fields are read in the order that writeToParcel writes them.
        public PushMessage readPushMessage(Parcel parcel)
        {
            return readFromParcel(parcel);
        }

        public PushMessage[] newPushMessageArray(int count)
        {
            // Not implemented
            return new PushMessage[0];
        }
    };

    /**
     * Create a new Push Notification from a Remote Message, which has been sent through Firebase Cloud Messaging.
     */
    public static PushMessage fromRemoteMessage(RemoteMessage msg)
    {
        PushMessage msgData = new PushMessage();

        // Only the data payload is read. Notification title and body are not copied.
        Map<String, String> data = msg.getData();
        if (data != null)
        {
            // Parse out the message data from the payload into a PushMessage object
            msgData.setType(parseType(data.get("type")));
            msgData.setAlert(data.get("alert"));
            msgData.setCampaignId(data.get("campaignId"));
            msgData.setOrderId(data.get("orderId"));
            msgData.setUsername(data.get("username"));
            msgData.setPoNumber(data.get("poNumber"));
            msgData.setDeliveryTime(data.get("deliveryTime"));
        }

        return msgData;
    }

    /**
     * Values are scanned in declaration order, and the first match wins.
     */
    private static PushMessageType parseType(String typeName)
    {
        if (typeName == null)
        {
            return PushMessageType.Unknown;
        }

        for (PushMessageType type : PushMessageType.values())
        {
            if (type.matches(typeName))
                return type;
        }

        // An unrecognised name maps to Unknown rather than failing.
        return PushMessageType.Unknown;
    }

    /**
     * The push message type
     */
    public PushMessageType getType()
    {
        return type;
    }

    public void setType(PushMessageType type)
    {
        this.type = type;
    }

    /**
     * The message alert
     */
    public String getAlert()
    {
        return alert;
    }

    public void setAlert(String alert)
    {
        this.alert = alert;
    }

    /**
     * The id of the campaign, used if the type is "Campaign"
     */
    public String getCampaignId()
    {
        return campaignId;
    }

    public void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    /**
     * The id of the order, used if the type is "Order"
     */
    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    /**
     * The username of the agent who submitted the order
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * The PO number (if available) from the order
     */
    public void setPoNumber(String poNumber)
    {
        this.poNumber = poNumber;
    }

    /**
     * The delivery date / time from the order
     */
    public void setDeliveryTime(String deliveryTime)
    {
        this.deliveryTime = deliveryTime;
    }

    /**
     * The read order must stay in step with writeToParcel. Changing one without the other shifts
     * every field.
     */
    private static PushMessage readFromParcel(Parcel parcel)
    {
        PushMessage push = new PushMessage();
        // The type travels as its string value and is matched again here, so a round trip keeps
        // the same constant.
        push.type = parseType(parcel.readString());
        push.alert = parcel.readString();
        push.campaignId = parcel.readString();
        push.orderId = parcel.readString();
        push.username = parcel.readString();
        push.poNumber = parcel.readString();
        push.deliveryTime = parcel.readString();
        return push;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Flags not used
        dest.writeString(type.value);
        // Nulls are written as empty strings, so after a round trip an absent field reads back as
        // "" rather than null.
        dest.writeString(nullToEmpty(alert));
        dest.writeString(nullToEmpty(campaignId));
        dest.writeString(nullToEmpty(orderId));
        dest.writeString(nullToEmpty(username));
        dest.writeString(nullToEmpty(poNumber));
        dest.writeString(nullToEmpty(deliveryTime));
    }

    private String nullToEmpty(String value)
    {
        return (value == null) ? "" : value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
