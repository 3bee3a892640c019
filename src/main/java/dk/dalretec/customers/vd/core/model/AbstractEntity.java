/*
 * Base for entities kept in a content provider and passed between components in intents.
 * Subclasses supply the table SQL, content URI and the conversions to and from cursors and
 * ContentValues. getEntities and saveEntities run those conversions over a whole table. Static
 * helpers map nullable dates to longs, with -1 for null.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class to make persisting entities easier
 */
public abstract class AbstractEntity<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  Long id;
  Long index;

  /**
   * Build an entity-object from a json object
   *
   * @throws org.json.JSONException
   */
  public abstract T buildFromJSON(JSONObject jsonObject) throws JSONException;

  public abstract T buildFromCursor(Cursor c);

  public abstract Uri getContentUri();

  public abstract String getEntityName();

  public abstract String getContentType();

  public abstract String getCreateTable();

  public abstract String getDropTable();

  public abstract ContentValues getContentValues();

  @SuppressWarnings("unchecked")
  public T buildFromIntent(Intent intent) {
    // Reads back what populateIntent stored under the entity name. The cast is unchecked, so an
    // extra of another type fails only where the result is used.
    return (T) intent.getSerializableExtra(getEntityName());
  }

  public void populateIntent(Intent intent) {
    // The argument's static type is Serializable only, so this picks the Serializable overload
    // even for subclasses that also implement Parcelable. That is the form buildFromIntent's
    // getSerializableExtra expects.
    intent.putExtra(getEntityName(), this);
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public static String getStringFromJson(String attributeName, JSONObject json) {
    try {
      // A missing key, or any exception such as a null json, gives null instead of throwing.
      if (json.has(attributeName)) {
        return json.getString(attributeName);
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static Date getDateFromLong(Long millisecons) {
    Date date = null;
    // -1 is the null marker written by getLongFromDate. The GMT calendar does not change the
    // instant, so 0 yields the epoch.
    if (millisecons == -1) {
      date = null;
    } else {
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      cal.setTimeInMillis(millisecons);
      date = cal.getTime();
    }
    return date;
  }

  public static long getLongFromDate(Date date) {
    if (null == date) {
      return -1L;
    } else {
      return date.getTime();
    }
  }

  public Long getIndex() {
    return index;
  }

  public void setIndex(Long index) {
    this.index = index;
  }

  public List<AbstractEntity<T>> getEntities(ContentResolver resolver) {
    List<AbstractEntity<T>> result = new ArrayList<AbstractEntity<T>>();
    // A null projection requests every column, which buildFromCursor then reads by fixed index. A
    // null cursor returns an empty list.
    Cursor entityCursor = resolver.query(this.getContentUri(), null, null, null, null);
    if (entityCursor != null) {
      try {
        while (entityCursor.moveToNext()) {
          T entity = this.buildFromCursor(entityCursor);
          result.add((AbstractEntity<T>) entity);
        }
      } finally {
        // Closing in finally releases the cursor even when buildFromCursor throws.
        entityCursor.close();
      }
    }
    return result;
  }

  public void saveEntities(ContentResolver resolver, Collection entities) {
    for (Object obj : entities) {
      AbstractEntity<T> entity = (AbstractEntity<T>) obj;
      // Each element is inserted at its own content URI, not this instance's. An element that is
      // not an AbstractEntity throws ClassCastException.
      resolver.insert(entity.getContentUri(), entity.getContentValues());
    }
  }
}
