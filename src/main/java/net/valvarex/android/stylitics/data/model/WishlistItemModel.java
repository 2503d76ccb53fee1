/*
 * Wishlist entry holding ids, name, image and link URLs and brand, filled either from a JSON
 * object or from a closet item. fromJson maps each key through isNull, so absent or null keys keep
 * the default 0 or empty string. A JSONException stops at the failing key, and the partly filled
 * entry is still returned. fromClosetItem copies the closet item's own id into itemId and leaves
 * id at 0 and url empty.
 */
package net.valvarex.android.stylitics.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WishlistItemModel
{
    private long id = 0;
    private long itemId = 0;
    private long userId = 0;
    private String name = "";
    private String imageUrl = "";
    private String url = "";
    private String brand = "";

    public WishlistItemModel()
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

    public long getItemId()
    {
        return itemId;
    }

    public void setItemId( long itemId )
    {
        this.itemId = itemId;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId( long userId )
    {
        this.userId = userId;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl( String imageUrl )
    {
        this.imageUrl = imageUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand( String brand )
    {
        this.brand = brand;
    }

    public static WishlistItemModel fromJson( JSONObject data )
    {
        WishlistItemModel entry = new WishlistItemModel();

        try
        {
            // Each key is read in order, so a non-numeric id makes every later field keep its
            // default.
            entry.setId( ! data.isNull( "id" ) ? data.getLong( "id" ) : 0 );
            entry.setItemId( ! data.isNull( "item_id" ) ? data.getLong( "item_id" ) : 0 );
            entry.setUserId( ! data.isNull( "user_id" ) ? data.getLong( "user_id" ) : 0 );
            entry.setName( ! data.isNull( "name" ) ? data.getString( "name" ) : "" );
            entry.setImageUrl( ! data.isNull( "image_url" ) ? data.getString( "image_url" ) : "" );
            entry.setUrl( ! data.isNull( "url" ) ? data.getString( "url" ) : "" );
            entry.setBrand( ! data.isNull( "brand" ) ? data.getString( "brand" ) : "" );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return entry;
    }

    public static WishlistItemModel fromClosetItem( ClosetItemModel closetItem )
    {
        WishlistItemModel entry = new WishlistItemModel();
        entry.setId( 0 );
        entry.setItemId( closetItem.getId() );
        entry.setUserId( closetItem.getUserId() );
        entry.setName( closetItem.getTitle() );
        entry.setImageUrl( closetItem.getImageUrl() );
        entry.setUrl( "" );
        entry.setBrand( closetItem.getBrandName() );
        return entry;
    }
}
