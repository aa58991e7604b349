/*
 * Shows a side-menu row that, when tapped, lists the stored geofence locations in a dialog. The
 * list is reordered when the activity knows the device position. Picking an entry saves that
 * location's id and restarts the app from the dispatcher's splash activity in a fresh task,
 * closing the current page. getView only builds the row. onClick reads the locations from
 * preferences again on every tap, so the dialog shows whatever is stored at that moment.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.geo.LocationSorter;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Location;

import java.util.List;

/**
 * Small representation of setting in side menu for opening locations list
 */
public class LocationsItem extends SideBarItem {

    private static final String TAG = SideBarItem.class.getName();


    protected LocationsItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);

    }

    @Override
    public View getView() {
        View listItem = null;

        LayoutInflater inflater = (LayoutInflater) pageActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so a new row is built on each call and no view is reused.
        listItem = inflater.inflate(R.layout.drawer_list_item, null);

        final ImageView imageView = (ImageView) listItem.findViewById(R.id.icon);
        final TextView tv = (TextView) listItem.findViewById(R.id.title);

        applyColorFilter(imageView);

        imageView.setImageResource(R.drawable.side_item_locations);

        listItem.setBackgroundColor(backgroundColor);
        tv.setTextColor(fontColor);
        tv.setText(R.string.locations);

        if (typeface != null) {
            tv.setTypeface(typeface);
        }

        return listItem;
    }

    @Override
    public void onClick(View view) {

        // Read anew on every tap rather than cached in a field.
        List<Location> locationList = IliApplication.getInstance().getPreferencesManager().getGeoFencesLocations().getLocations();

        // try to sort locations if current location is known
        android.location.Location currentLocation = pageActivity.getCurrentLocation();
        // With no known device position the stored order is kept; otherwise LocationSorter decides
        // the order.
        if(currentLocation != null){
            locationList = new LocationSorter(currentLocation, locationList).getSortedLocations();
        }


        // A final copy is needed because locationList may be reassigned above, and the anonymous
        // listener can only capture an effectively final variable.
        final List<Location> locations = locationList;
        // Names are filled in the same order as locations, so the dialog's index "which" maps
        // straight back to the picked Location. An empty list gives a dialog with a title and no
        // entries.
        String locationNames[] = new String[locations.size()];

        for(int index = 0; index < locationNames.length; index++){
            locationNames[index] =  locations.get(index).getName();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(pageActivity, R.style.AppSpecializedDialogs);
        dialog.setTitle(pageActivity.getString(R.string.pick_a_location));
        dialog.setItems(locationNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
            // The id is saved before the restart intent is sent, so it is already stored when the
            // splash activity starts.
            IliApplication.getInstance().getPreferencesManager().saveLocationId(locations.get(which).get_id());

                Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
           // The following intent flags are needed to completely clean the activity history
                //region Clear Activity history flags
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK together with CLEAR_TASK makes Android drop every activity in the
                // existing task before starting the splash activity; CLEAR_TASK has no effect
                // without NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                //endregion

                pageActivity.startActivity(intent);
                // The current page is finished as well, so back navigation cannot return to it.
                pageActivity.finish();
            }
        });
        dialog.show();

    }

}
