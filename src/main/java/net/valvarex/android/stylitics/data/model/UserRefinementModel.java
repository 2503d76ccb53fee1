/*
 * Holds a user's refinement record (ids, two timestamp strings and three tag lists for occasions,
 * female and male refinements), built from a JSON object. fromJson reads the scalar fields itself,
 * then hands the same object to setTags, which replaces each tag list only when its key is present
 * and holds a JSON array. Every field starts at a non-null default (0, empty string, empty list),
 * so absent or null keys leave those defaults in place. getGenderSpecificTags then picks the male
 * or female list for a given user.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRefinementModel
{
    private long id = 0;
    private long userId = 0;
    private String createdAt = "";
    private String updatedAt = "";
    /**
     * The list setters store the reference they are given and the getters return it, so a caller
     * that changes a returned list changes this model.
     */
    private ArrayList<String> occasionTags = new ArrayList<String>();
    private ArrayList<String> femaleRefinementTags = new ArrayList<String>();
    private ArrayList<String> maleRefinementTags = new ArrayList<String>();

    public UserRefinementModel()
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

    public long getUserId()
    {
        return userId;
    }

    public void setUserId( long userId )
    {
        this.userId = userId;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt( String createdAt )
    {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt( String updatedAt )
    {
        this.updatedAt = updatedAt;
    }

    public ArrayList<String> getOccasionTags()
    {
        return occasionTags;
    }

    public void setOccasionTags( ArrayList<String> occasionTags )
    {
        this.occasionTags = occasionTags;
    }

    public ArrayList<String> getFemaleRefinementTags()
    {
        return femaleRefinementTags;
    }

    public void setFemaleRefinementTags( ArrayList<String> femaleRefinementTags )
    {
        this.femaleRefinementTags = femaleRefinementTags;
    }

    public ArrayList<String> getMaleRefinementTags()
    {
        return maleRefinementTags;
    }

    public void setMaleRefinementTags( ArrayList<String> maleRefinementTags )
    {
        this.maleRefinementTags = maleRefinementTags;
    }

    public ArrayList<String> getGenderSpecificTags( UserModel loggedUser )
    {
        // Returns the male list only when the user is non-null and its gender is Male; a null user
        // or any other gender gets the female list.
        return loggedUser != null && loggedUser.getGender() == UserModel.Gender.Male ? getMaleRefinementTags() : getFemaleRefinementTags();
    }

    public static UserRefinementModel fromJson( JSONObject data )
    {
        // The entry is created before the try so that a parse failure still returns an object
        // rather than null.
        UserRefinementModel entry = new UserRefinementModel();

        try
        {
            // isNull is true both for a missing key and for JSON null, and both map to the
            // default; a present value that is not numeric throws, which skips the remaining
            // fields and setTags.
            entry.setId( ! data.isNull( "id" ) ? data.getLong( "id" ) : 0 );
            entry.setUserId( ! data.isNull( "user_id" ) ? data.getLong( "user_id" ) : 0 );
            entry.setCreatedAt( ! data.isNull( "created_at" ) ? data.getString( "created_at" ) : "" );
            entry.setUpdatedAt( ! data.isNull( "updated_at" ) ? data.getString( "updated_at" ) : "" );

            setTags( data, entry );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Public and static, so it can also refresh the tag lists of an existing model; each of the
     * three keys is handled in its own try, so a bad value under one key does not stop the other
     * two.
     */
    public static void setTags( JSONObject tagsObj, UserRefinementModel userRefinementModel )
    {
        if ( ! tagsObj.isNull( "female_refinement_tags" ) )
        {
            try
            {
                // If the value is not an array, getJSONArray throws and the catch below leaves
                // this list at its current value.
                JSONArray arrTags = tagsObj.getJSONArray( "female_refinement_tags" );
                ArrayList<String> tmpTags = new ArrayList<String>();
                if ( arrTags != null && arrTags.length() > 0 )
                {
                    for ( int i = 0; i < arrTags.length(); i++ )
                    {
                        // Elements for which OutfitModel.isEmptyStr returns true are skipped, so
                        // the stored list can be shorter than the JSON array; an empty array still
                        // replaces the old list with an empty one.
                        if ( !OutfitModel.isEmptyStr(arrTags.getString( i )) )
                            tmpTags.add( arrTags.getString( i ) );
                    }
                }
                userRefinementModel.setFemaleRefinementTags( tmpTags );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }

        // Same pattern as the female key: the male list is replaced only when the key is present
        // and holds an array.
        if ( ! tagsObj.isNull( "male_refinement_tags" ) )
        {

            try
            {
                JSONArray arrTags = tagsObj.getJSONArray( "male_refinement_tags" );
                ArrayList<String> tmpTags = new ArrayList<String>();
                if ( arrTags != null && arrTags.length() > 0 )
                {
                    for ( int i = 0; i < arrTags.length(); i++ )
                    {
                        if ( !OutfitModel.isEmptyStr(arrTags.getString( i )) )
                            tmpTags.add( arrTags.getString( i ) );
                    }
                }
                userRefinementModel.setMaleRefinementTags( tmpTags );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }

        // Occasion tags follow the same rules, with empty elements dropped and the list left
        // unchanged if the value is not an array.
        if ( ! tagsObj.isNull( "occasion_tags" ) )
        {
            try
            {
                JSONArray arrTags = tagsObj.getJSONArray( "occasion_tags" );
                ArrayList<String> tmpTags = new ArrayList<String>();
                if ( arrTags != null && arrTags.length() > 0 )
                {
                    for ( int i = 0; i < arrTags.length(); i++ )
                    {
                        if ( !OutfitModel.isEmptyStr(arrTags.getString( i )) )
                            tmpTags.add( arrTags.getString( i ) );
                    }
                }
                userRefinementModel.setOccasionTags( tmpTags );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
    }
}
