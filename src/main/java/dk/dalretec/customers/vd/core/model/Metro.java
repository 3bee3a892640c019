/*
 * Models a metro service notice and converts it between sync JSON, a ContentValues row in the
 * provider's metro table, a Cursor row and an Android Parcel. Notices parsed from JSON come out
 * with no id and changed set to true. getContentValues then yields a row that AUTOINCREMENT keys
 * on insert, and buildFromCursor rebuilds an instance from that row by column position. Display
 * methods give the title as heading and the description as an HTML paragraph. Two orders must stay
 * aligned: CREATETABLE's columns with the CP indices, and the Parcel write sequence with the read
 * sequence.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Metro extends AbstractEntity<Metro> implements PopupEntity{

	
	private static final long serialVersionUID = -1730146324935136443L;
	
	public static final String ENTITYNAME = "metro";
	
	/**
	 * Field names and types handed to JSONUtil.checkFields; a false result makes buildFromJSON
	 * return null. syncId is later copied onto the entity, while syncVersion is only part of this
	 * check.
	 */
	private final Map<String,Class> requiredFields=new HashMap<String, Class>() {{put("syncVersion",Long.class);put("syncId",String.class);}};
	
	public static final Uri CONTENT_URI = Uri.parse("content://"+ VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
	public static final String CONTENT_TYPE="vnd.android.cursor.dir/vnd.vd.metroevent";

	@Override
	public String getActionBarHeading() {
		return "Metro";
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}



	@Override
	public String getCreateTable() {
		return CP.CREATETABLE;
	}
	
	@Override
	public String getDropTable() {
		return CP.DROPTABLE;
	}
	
	
	/**
	 * A description of "Closed" yields "<p>Closed</p>", an empty one yields "<p></p>", and a null
	 * one yields "".
	 */
	@Override
	public String getHtmlString() {
		String result = "";
		
		if (getDescription() != null)
			result += "<p>" + getDescription() + "</p>";
			
		
		return result;
	
	}	
	
	@Override
	public String getTitleStripHeading() {
		return getTitle();
	}

	
	/**
	 * Here we have defined a class to hold our table and column names
	 */
	public static final class CP implements BaseColumns{
		
		/**
		 * The *_COLUMN indices below count the columns of this statement from zero, so the two
		 * must change together. The long values from getLongFromDate are what the three date
		 * columns receive.
		 */
		public static final String CREATETABLE = "CREATE TABLE "+ENTITYNAME+" ("+CP._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+CP.TITLE+" TEXT, "+CP.HEADTEXT+" TEXT, "+CP.DESCRIPTION+" TEXT, "+CP.MESSAGETYPE+" TEXT, "+CP.VALIDFROM+" REAL, "+CP.VALIDTO+" REAL, "+CP.PUBDATE+" TIME, "+CP.LINK+" TEXT,"+CP.CHANGED+" INTEGER, "+CP.SYNCID+" TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS "+ENTITYNAME+";";
		
		public static final String TITLE = "title";
		public static final String HEADTEXT = "headText";
		public static final String DESCRIPTION = "description";
		public static final String MESSAGETYPE = "messageType";
		public static final String VALIDFROM = "validFrom";
		public static final String VALIDTO = "validTo";
		public static final String PUBDATE = "pubDate";
		public static final String LINK = "link";
		public static final String CHANGED = "changed";
		public static final String SYNCID = "syncId";


		/**
		 * buildFromCursor reads by these positions, which fit only a cursor whose projection has
		 * all eleven columns in CREATETABLE order.
		 */
		public static final int ID_COLUMN = 0;
		public static final int TITLE_COLUMN = 1;
		public static final int HEADTEXT_COLUMN = 2;
		public static final int DESCRIPTION_COLUMN = 3;
		public static final int MESSAGETYPE_COLUMN = 4;
		public static final int VALIDFROM_COLUMN = 5;
		public static final int VALIDTO_COLUMN = 6;
		public static final int PUBDATE_COLUMN = 7;
		public static final int LINK_COLUMN = 8;
		public static final int CHANGED_COLUMN = 9;
		public static final int SYNCID_COLUMN = 10;
	}
	
	
	/**
	 * Field defaults matter for JSON input with missing keys: text stays empty and each date stays
	 * at the instant the object was constructed.
	 */
	String title = "";
	String headText = "";
	String description = "";
	String messageType = "";
	
	Date validFrom = new Date();
	Date validTo = new Date();
	Date pubDate = new Date();
	String link = "";
	
	String syncId = "";
	boolean changed = false;
	
	
	
	
	public Metro() {
		super();
		
		
	}

	public String getTitle() {
	  return title;
	}
    public void setTitle(String title) {
      this.title = title;
    }
    
    public String getHeadText() {
        return headText;
      }
      public void setHeadText(String headText) {
        this.headText = headText;
      }
      
    public String getDescription() {
        return description;
      }
      public void setDescription(String description) {
        this.description = description;
      }
      
    public Date getValidFrom() {
          return validFrom;
        }
        public void setValidFrom(Date validFrom) {
          this.validFrom = validFrom;
        }
        
    public Date getValidTo() {
          return validTo;
        }
          public void setValidTo(Date validTo) {
            this.validTo = validTo;
          }
          
    public Date getPubDate() {
            return pubDate;
          }
          public void setPubDate(Date pubDate) {
            this.pubDate = pubDate;
          }  
  
   public String getLink() {
              return link;
            }
            public void setLink(String link) {
              this.link = link;
            }   
            
    public String getMessageType() {
          return messageType;
        }
    public void setMessageType(String messageType) {
              this.messageType = messageType;
            }   
    
    
    
    /**
     * Builds a fresh Metro from the cursor's current row and leaves this instance untouched. A
     * stored changed value of 1 gives true; 0 or any other number gives false. Each date column's
     * long is passed through getDateFromLong.
     */
    @Override
    public Metro buildFromCursor(Cursor c) {
        
        Metro metro = new Metro();
        
       // construct a new object from the current
       // database row;  
        metro.setId(c.getLong(CP.ID_COLUMN));
        metro.setTitle(c.getString(CP.TITLE_COLUMN));
        metro.setHeadText(c.getString(CP.HEADTEXT_COLUMN));
        metro.setDescription(c.getString(CP.DESCRIPTION_COLUMN));
        metro.setMessageType(c.getString(CP.MESSAGETYPE_COLUMN));
        metro.setValidFrom(getDateFromLong(c.getLong(CP.VALIDFROM_COLUMN)));
        metro.setValidTo(getDateFromLong(c.getLong(CP.VALIDTO_COLUMN)));
        metro.setPubDate(getDateFromLong(c.getLong(CP.PUBDATE_COLUMN)));
        metro.setLink(c.getString(CP.LINK_COLUMN));
        metro.setChanged((c.getLong(CP.CHANGED_COLUMN) == 1? true:false));
        metro.setSyncId(c.getString(CP.SYNCID_COLUMN));
        
        
      return metro;
    }
    
    ///////////////////////////////
    // Build from JSON
    //////////////////////////////

	@Override
	public Metro buildFromJSON(JSONObject jsonObject) throws JSONException {
		
		// A null result means JSONUtil.checkFields did not accept the object against
		// requiredFields, and no entity is built.
		Metro metro = null;
		
		if(!JSONUtil.checkFields(jsonObject,requiredFields,ENTITYNAME))
			return metro;
		metro = new Metro();
		
		// With no id, getContentValues omits _ID and the database assigns one on insert. changed
		// starts true for every notice parsed from JSON.
		metro.setId(null);
		metro.setChanged(true);

	    // Keys missing from the object leave the initial defaults in place. A value that getLong
	    // cannot read as a number raises JSONException out of this method.
	    if(jsonObject.has("title"))
	    	metro.setTitle(jsonObject.getString("title"));
	    
	    if(jsonObject.has("headText"))
	    	metro.setHeadText(jsonObject.getString("headText"));
	    
	    if(jsonObject.has("description"))
	    	metro.setDescription(jsonObject.getString("description"));
	    
	    if(jsonObject.has("messageType"))
	    	metro.setMessageType(jsonObject.getString("messageType"));
	    
	    if(jsonObject.has("validFrom"))
	    	metro.setValidFrom(getDateFromLong(jsonObject.getLong("validFrom")));
	    
	    if(jsonObject.has("validTo"))
	    	metro.setValidTo(getDateFromLong(jsonObject.getLong("validTo")));
	    
	    if(jsonObject.has("pubDate"))
	    	metro.setPubDate(getDateFromLong(jsonObject.getLong("pubDate")));
	    
	    if(jsonObject.has("link"))
	    	metro.setLink(getStringFromJson("link",jsonObject));

	    if(jsonObject.has("syncId"))
	    	metro.setSyncId(jsonObject.getString("syncId"));
	    
	    return metro;
		
	}


    @Override
    public ContentValues getContentValues() {
    
      ContentValues values = new ContentValues();
    
     // _ID is included only for an entity that already has an id, so the same values can update an
     // existing row or insert a new one.
     if (this.getId() != null)
            values.put(CP._ID, getId());
    
    values.put(CP.TITLE, getTitle());
    values.put(CP.HEADTEXT, getHeadText());
    values.put(CP.DESCRIPTION, getDescription());
    values.put(CP.MESSAGETYPE, getMessageType());
    
    long fromDateLong = getLongFromDate(getValidFrom());
    values.put(CP.VALIDFROM, fromDateLong);
    
    long toDateLong = getLongFromDate(getValidTo());
    values.put(CP.VALIDTO, toDateLong); 
    
    long pubDateLong = getLongFromDate(getPubDate());
    values.put(CP.PUBDATE, pubDateLong); 
    
    values.put(CP.LINK, getLink());
    // Stored as 1 or 0, which buildFromCursor turns back into true or false.
    values.put(CP.CHANGED, (isChanged() ? 1 : 0));
    values.put(CP.SYNCID, getSyncId());
    
    return values;
  }

    public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	/**
	 * Fields are read in the same sequence writeToParcel writes them, and the two methods must
	 * change together. -1 for a date decodes to null. The id is not carried in the parcel.
	 */
	private Metro(Parcel in) {
		super();
		this.title = in.readString();
		this.headText = in.readString();
		this.description = in.readString();
		this.messageType = in.readString();
		long tmpVFrom = in.readLong();
		this.validFrom = tmpVFrom == -1 ? null : new Date(tmpVFrom);
		long tmpVTo = in.readLong();
		this.validTo = tmpVTo == -1 ? null : new Date(tmpVTo);
		long tmpPubD = in.readLong();
		this.pubDate = tmpPubD == -1 ? null : new Date(tmpPubD);
		this.link = in.readString();
		
		this.syncId = in.readString();
		this.changed = (in.readByte() != 0);
	}



	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each null date becomes -1, since a long has no null. A pubDate of null therefore travels as
	 * -1 and is restored as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.headText);
		dest.writeString(this.description);
		dest.writeString(this.messageType);
		dest.writeLong(validFrom != null ? validFrom.getTime() : -1);
		dest.writeLong(validTo != null ? validTo.getTime() : -1);
		dest.writeLong(pubDate != null ? pubDate.getTime() : -1);
		dest.writeString(this.link);
		dest.writeString(this.syncId);
		dest.writeByte((byte) (changed ? 1 : 0));
		
	}



	/**
	 * The static CREATOR is what Android uses to rebuild Metro objects from a Parcel, through the
	 * private Parcel constructor.
	 */
	public static Parcelable.Creator<Metro> CREATOR = new Parcelable.Creator<Metro>() {
		public Metro createFromParcel(Parcel source) {
			return new Metro(source);
		}

		public Metro[] newArray(int size) {
			return new Metro[size];
		}
	};
		
}
