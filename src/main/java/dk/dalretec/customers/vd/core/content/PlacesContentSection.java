/*
 * Lists the places inside the visible map region, nearest first. Each row gets an icon chosen by
 * place type, an HTML body, the place name and a distance text. Parking types show a count of free
 * spaces, and other types show their facilities joined with commas.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.text.Html;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Places;

import java.util.Collections;
import java.util.Comparator;

public class PlacesContentSection extends ContentSectionGeoEntity<Places>
{

  private static final String LOG_TAG = "PlacesContentSection";


  public PlacesContentSection(Context context, IOpenPopup popupDelegate)
  {
    super(context, "Pladser", popupDelegate);

    super.setChangeType(ChangeType.CHANGENUMBER);
  }


  @Override
  protected int getRowViewId()
  {
    return R.layout.infotable_item_places;
  }


  @Override
  public void refreshFilter(LatLngBounds vr)
  {
    // Keeps only places inside the bounding box vr, using the superclass helper, then sorts them
    // by ascending distance.
    filteredData = applyGeoBoundingboxfilter(vr, allData);
    Collections.sort(filteredData, new PlacesDistanceComparator());
  }


  @Override
  protected void getItemView(Places item, ContentSection.ViewHolder holder)
  {

    // Any place type not listed here falls to the default road-sign drawable.
    switch (item.getPlaceType())
    {
      case "lorryparking":
        holder.image.setImageResource(item.getLorryParkingListViewImage());
        break;
      case "parking":
        holder.image.setImageResource(item.getParkingListViewImage());
        break;
      case "rasteplads":
        holder.image.setImageResource(R.drawable.roadsign_rasteplads_large);
        break;
      default:
        holder.image.setImageResource(R.drawable.roadsign_samkor_large);
        break;
    }

    String bodyText = "";

    // Examples: parkingFree of 0 or below gives the "none free" text, 1 gives the singular text,
    // and 5 gives "5" in bold black with the plural text.
    if (item.getPlaceType().equals("parking") || item.getPlaceType().equals("lorryparking"))
    {
      int parkingFree = item.getParkingFree();
      if (parkingFree < 1)
      {
        bodyText += "Ingen ledige parkeringspladser.";
      }
      else if (parkingFree == 1)
      {
        bodyText += "<font color='black'><b>1</b></font> ledig parkeringsplads.";
      }
      else
      {
        bodyText += "<font color='black'><b>" + parkingFree + "</b></font> ledige parkeringspladser";
      }
    }
    else
    {
      // The regex matches newlines, so "Toilet\nCafe\n" becomes "Toilet, Cafe, " and the trim
      // below reduces it to "Toilet, Cafe"; the result is then passed through Html.fromHtml, so
      // any markup in it is interpreted.
      bodyText = item.getFacilitiesText().replaceAll("\\n", ", ");
      if (bodyText.endsWith(", "))
        bodyText = bodyText.substring(0, bodyText.length() - 2);  // Remove last ", "
    }
    holder.body.setText(Html.fromHtml(bodyText));

    holder.heading.setText(item.getName());

    holder.extra.setText(item.getDistanceText());
  }

  /**
   * Ascending by getDistance; Double.compare gives a consistent total order.
   */
  class PlacesDistanceComparator implements Comparator<Places>
  {
    @Override
    public int compare(Places lhs, Places rhs)
    {
      return Double.compare(lhs.getDistance(), rhs.getDistance());
    }
  }
}
