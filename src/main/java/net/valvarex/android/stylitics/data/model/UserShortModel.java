/*
 * Lightweight user profile filled from one of three JSON shapes and passed between Android
 * components as a Parcelable. fromJsonFollowing reads only id, user name and avatar; fromJson
 * reads the full set of profile fields; fromJsonForFbFriends builds the full name from separate
 * first and last name keys. Each parser starts from the field defaults (0, empty strings, false,
 * Female) and returns whatever was set before any exception. writeToParcel and CREATOR serialise
 * all eleven fields in one fixed order, with booleans as 1/0 and gender as its enum ordinal.
 */
package net.valvarex.android.stylitics.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class UserShortModel implements Parcelable
{
    private long id = 0;
    private String userName = "";
    private String fullName = "";
    private String avatarUrl = "";
    private boolean isClosetPublic = false;
    private boolean isFollowed = false;
    private int followersCount = 0;
    /**
     * Female is the default whenever no gender is parsed, read or set.
     */
    private UserModel.Gender gender = UserModel.Gender.Female;
    private int itemsCount = 0;
    private int outfitsCount = 0;
    private String location = "";


    public UserShortModel()
    {
    }

    public long getId()
    {
        return id;
    }

    public void setId( long id )
    {
        this.id = id;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl( String avatarUrl )
    {
        this.avatarUrl = avatarUrl;
    }

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName( String fullName )
    {
        this.fullName = fullName;
    }

    public boolean isClosetPublic()
    {
        return isClosetPublic;
    }

    public void setClosetPublic( boolean isClosetPublic )
    {
        this.isClosetPublic = isClosetPublic;
    }

    public boolean isFollowed( )
    {
        return isFollowed;
    }

    public void setFollowed( boolean isFollowed )
    {
        this.isFollowed = isFollowed;
    }

    public int getFollowersCount()
    {
        return followersCount;
    }

    public void setFollowersCount( int followersCount )
    {
        this.followersCount = followersCount;
    }

    public UserModel.Gender getGender()
    {
        return gender;
    }

    /**
     * Indexes the R.array.genders resource by the enum ordinal; an ordinal at or past the array's
     * end falls back to the first entry, e.g. ordinal 2 with a two-entry array returns genders[0].
     */
    public static String getGenderString( Context ctx, UserModel.Gender gender )
    {
        String[] genders = ctx.getResources().getStringArray( R.array.genders );
        return gender.ordinal() >= genders.length ? genders[0] : genders[gender.ordinal()];
    }

    public void setGender( UserModel.Gender gender )
    {
        this.gender = gender;
    }

    public int getItemsCount()
    {
        return itemsCount;
    }

    public void setItemsCount( int itemsCount )
    {
        this.itemsCount = itemsCount;
    }

    public int getOutfitsCount()
    {
        return outfitsCount;
    }

    public void setOutfitsCount( int outfitsCount )
    {
        this.outfitsCount = outfitsCount;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation( String location )
    {
        this.location = location;
    }

    public static UserShortModel fromJsonFollowing( JSONObject data )
    {
        UserShortModel entry = new UserShortModel();

        try
        {
            // This parser reads the avatar from the "avatar" key, while fromJson uses "avatarURL"
            // and "avatar_image_url".
            entry.setId( ! data.isNull( "id" ) ? data.getLong( "id" ) : 0 );
            entry.setUserName( ! data.isNull( "user_name" ) ? data.getString( "user_name" ) : "" );
            entry.setAvatarUrl( ! data.isNull( "avatar" ) ? data.getString( "avatar" ) : "" );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return entry;
    }

    public static UserShortModel fromJson( JSONObject data )
    {
        UserShortModel entry = new UserShortModel();

        try
        {
            // Fields are read in order, so a failure on one key (say a non-integer
            // followers_count) leaves every later field at its default.
            entry.setId( ! data.isNull( "id" ) ? data.getLong( "id" ) : 0 );
            entry.setUserName( ! data.isNull( "user_name" ) ? data.getString( "user_name" ) : "" );
            entry.setAvatarUrl( ! data.isNull( "avatarURL" ) ? data.getString( "avatarURL" ) : "" );
            // fall back to the alternative avatar key when "avatarURL" gave nothing
            if(TextUtils.isEmpty(entry.getAvatarUrl())) entry.setAvatarUrl( ! data.isNull( "avatar_image_url" ) ? data.getString( "avatar_image_url" ) : "" );
            entry.setFullName( ! data.isNull( "full_name" ) ? data.getString( "full_name" ) : "" );
            entry.setClosetPublic( ! data.isNull( "public_closet" ) ? data.getBoolean( "public_closet" ) : false );
            entry.setFollowed( ! data.isNull( "isFollowed" ) ? data.getBoolean( "isFollowed" ) : false );
            entry.setFollowersCount( ! data.isNull( "followers_count" ) ? data.getInt( "followers_count" ) : 0 );
            // The value is lower-cased with StyliticsCommon.DEFAULT_LOCALE and compared to "male",
            // so "Male" or "MALE" gives Male, while "female", any other text or a missing key
            // gives Female.
            entry.setGender( ! data.isNull( "gender" ) ? ( "male".equals( data.getString( "gender" ).toLowerCase( StyliticsCommon.DEFAULT_LOCALE ) ) ? UserModel.Gender.Male : UserModel.Gender.Female ) : UserModel.Gender.Female );
            entry.setItemsCount( ! data.isNull( "items_count" ) ? data.getInt( "items_count" ) : 0 );
            entry.setOutfitsCount( ! data.isNull( "outfits_count" ) ? data.getInt( "outfits_count" ) : 0 );
            entry.setLocation( ! data.isNull( "location" ) ? data.getString( "location" ) : "" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return entry;
    }

    public static UserShortModel fromJsonForFbFriends( JSONObject data )
    {
        UserShortModel entry = new UserShortModel();

        try
        {
            entry.setId( ! data.isNull( "id" ) ? data.getLong( "id" ) : 0 );
            entry.setAvatarUrl( ! data.isNull( "avatar_url" ) ? data.getString( "avatar_url" ) : "" );
            // The full name is built in two steps: "Ann" and "Lee" give "Ann Lee", only "Ann"
            // gives "Ann", and only "Lee" gives " Lee" with a leading space.
            entry.setFullName( ! data.isNull( "first_name" ) ? data.getString( "first_name" ) : "" );
            entry.setFullName( ! data.isNull( "last_name" ) ? entry.getFullName() + " " + data.getString( "last_name" ) : entry.getFullName() );
            entry.setFollowed( ! data.isNull( "is_followed" ) ? data.getBoolean( "is_followed" ) : false );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return entry;
    }

    @Override
    public int describeContents()
    {
        // Zero tells the Parcelable framework the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // order must match CREATOR.createFromParcel
        dest.writeLong( getId() );
        dest.writeString( getUserName() );
        dest.writeString( getFullName() );
        dest.writeString( getAvatarUrl() );
        // Booleans go out as 1 or 0; on reading, only 1 is taken as true.
        dest.writeInt( isClosetPublic() ? 1 : 0 );
        dest.writeInt( isFollowed() ? 1 : 0 );
        dest.writeInt( getFollowersCount() );
        // Storing the ordinal ties the parcel to the declaration order of UserModel.Gender, which
        // createFromParcel turns back into a constant with values()[].
        dest.writeInt( getGender().ordinal() );
        dest.writeInt( getItemsCount() );
        dest.writeInt( getOutfitsCount() );
        dest.writeString( getLocation() );
    }

    public static final Creator<UserShortModel> CREATOR = new Creator<UserShortModel>()
    {
        @Override
        public UserShortModel createFromParcel( Parcel source )
        {
            UserShortModel userModel = new UserShortModel();
            userModel.setId( source.readLong() );
            userModel.setUserName( source.readString() );
            userModel.setFullName( source.readString() );
            userModel.setAvatarUrl( source.readString() );
            userModel.setClosetPublic( source.readInt() == 1 ? true : false );
            userModel.setFollowed( source.readInt() == 1 ? true : false );
            userModel.setFollowersCount( source.readInt() );
            // An int outside the range of Gender constants would throw here, so the read position
            // must line up exactly with writeToParcel.
            userModel.setGender( UserModel.Gender.values()[source.readInt()] );
            userModel.setItemsCount( source.readInt() );
            userModel.setOutfitsCount( source.readInt() );
            userModel.setLocation( source.readString() );

            return userModel;
        }

        @Override
        public UserShortModel[] newArray( int size )
        {
            return new UserShortModel[size];
        }
    };


}
