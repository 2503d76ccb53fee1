/*
 * Holds one notification read from a server JSON object and lets it travel between Android
 * components as a Parcelable. fromJson fills each field from its key or a default, turning the
 * "notable_type" string into an enum through getNotificationType. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, because a Parcel is read back
 * by position and not by name.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel implements Parcelable {
    /**
     * writeToParcel stores a constant's ordinal and createFromParcel indexes values() with it, so
     * inserting or reordering constants changes what a stored ordinal decodes to.
     * getNotificationType never returns the last six constants.
     */
    public enum NotificationType {
        Unknown, Item, Outfit, Comment, Activity, User,
        Special_ClosetItems, Special_AddClosetItem,
        Special_AddOutfit, Special_UserNameLink, Streetstyle,CommunityOutfit
    }
    private long id = 0;
    private long notableId = 0;
    private NotificationType notificationType = NotificationType.Unknown;
    private String text = "";
    private Date updatedAt;
    private UserShortModel userShort;
    private long notableUserId = 0;
    private long responsibleUserId = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNotableId() {
        return notableId;
    }

    public void setNotableId(long notableId) {
        this.notableId = notableId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public UserShortModel getUserShort() {
        return userShort;
    }

    public void setUserShort(UserShortModel userShortMode) {
        this.userShort = userShortMode;
    }

    public long getNotableUserId() {
        return notableUserId;
    }

    public void setNotableUserId(long notableUserId) {
        this.notableUserId = notableUserId;
    }

    public long getResponsibleUserId() {
        return responsibleUserId;
    }

    public void setResponsibleUserId(long responsibleUserId) {
        this.responsibleUserId = responsibleUserId;
    }

    public static NotificationModel fromJson(JSONObject data){
        NotificationModel entry = new NotificationModel();
        try{
            // isNull is true both for an absent key and for a JSON null, so either case falls back
            // to 0 or "" instead of throwing.
            entry.setId(!data.isNull("id")?data.getLong("id"):0);
            entry.setNotableId(!data.isNull("notable_id")?data.getLong("notable_id"):0);
            entry.setNotificationType(getNotificationType(!data.isNull("notable_type")?data.getString("notable_type"):null));
            entry.setText(!data.isNull("text")?data.getString("text"):"");
            Date dateUpdated;
            // Unlike the other keys this checks has, so a key present with a JSON null still goes
            // through Utils.dateFromLongString; only an absent key yields the current time.
            if (data.has("updated_at"))
                dateUpdated = Utils.dateFromLongString(data.getString("updated_at"));
            else
                dateUpdated = new Date();
            entry.setUpdatedAt(dateUpdated);
            // A missing or null "user" becomes a freshly constructed UserShortModel instead of
            // null.
            entry.setUserShort(!data.isNull("user")?UserShortModel.fromJson(data.getJSONObject("user")):new UserShortModel());
            entry.setNotableUserId(!data.isNull("notable_user_id")?data.getLong("notable_user_id"):0);
            entry.setResponsibleUserId(!data.isNull("responsible_user_id")?data.getLong("responsible_user_id"):0);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * Lowercases the input with StyliticsCommon.DEFAULT_LOCALE and compares it with five names,
     * e.g. "Outfit" becomes "outfit" and maps to Outfit. null or any other string, such as
     * "streetstyle", maps to Unknown.
     */
    public final static NotificationType getNotificationType(String notable_type){
        if(notable_type == null)
            return NotificationType.Unknown;
        else if("item".equals(notable_type.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
            return NotificationType.Item;
        else if("outfit".equals(notable_type.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
            return NotificationType.Outfit;
        else if("comment".equals(notable_type.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
            return NotificationType.Comment;
        else if("activity".equals(notable_type.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
            return NotificationType.Activity;
        else if("user".equals(notable_type.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
            return NotificationType.User;
        else
            return NotificationType.Unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (id, notable id, type ordinal, text, date, user, notable user id,
        // responsible user id) must match createFromParcel exactly.
        dest.writeLong(getId());
        dest.writeLong(getNotableId());
        dest.writeInt(getNotificationType().ordinal());
        dest.writeString(getText());
        dest.writeSerializable(getUpdatedAt());
        dest.writeParcelable(getUserShort(), flags);
        dest.writeLong(getNotableUserId());
        dest.writeLong(getResponsibleUserId());
    }

    public static final Parcelable.Creator<NotificationModel> CREATOR = new Parcelable.Creator<NotificationModel>() {

        @Override
        public NotificationModel createFromParcel(Parcel source) {
            NotificationModel model = new NotificationModel();
            model.setId(source.readLong());
            model.setNotableId(source.readLong());
            // The stored ordinal must lie inside values(), or the array lookup throws.
            model.setNotificationType(NotificationType.values()[source.readInt()]);
            model.setText(source.readString());
            model.setUpdatedAt((Date)source.readSerializable());
            // UserShortModel's class loader is passed so readParcelable can find that class and
            // its CREATOR.
            model.setUserShort((UserShortModel)source.readParcelable(UserShortModel.class.getClassLoader()));
            model.setNotableUserId(source.readLong());
            model.setResponsibleUserId(source.readLong());
            return model;
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
}
