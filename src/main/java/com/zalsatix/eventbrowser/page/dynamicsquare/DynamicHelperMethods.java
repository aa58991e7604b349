package com.zalsatix.eventbrowser.page.dynamicsquare;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.dynamicsquare.DiscriminatorClasses.SupportedTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DynamicHelperMethods {

    // The total score given to all attributes
    private static final int TOTAL_SCORE = 100;
    /**
     * One share of the total score per discriminator class; integer division, so with 6 classes
     * each gets 16 and the shares sum to 96, not 100.
     */
    private static final int DENOMINATOR = DiscriminatorClasses.values().length;
    /**
     * Integer result: RATIO / (i + 1) also truncates, e.g. with RATIO 16 a third-place match adds
     * 5 and a fifth-place match adds 3.
     */
    private static final int RATIO = TOTAL_SCORE / DENOMINATOR;

    /**
     * This method filters the manifest by supported types. Then it gives scores based on how
     * the local device favors them
     * @param contents The manifest to reorder
     * @param iliActivity The activity used to query the device
     * @return The reordered list
     */
    public static List<Attribute> filterManifest(List<Attribute> contents, IliActivity iliActivity){
        // Get filtered list
        List<Attribute> filteredList = filterByType(contents);

        // Set score for each
        final HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>> localPreferences = getLocalTypePreferences(iliActivity);

        // Go through each attribute
        for(Attribute a : filteredList){
            // See which Discriminators it falls into
            Set<String> discriminator = a.getDiscriminator();

            // Go through each classification in preferences
            double score = 0;
            // Every class must have an entry in the preferences map, or get() returns null and the
            // size() call below throws.
            for(DiscriminatorClasses classification : DiscriminatorClasses.values()){
                // Search through list and find out where the first element is
                // pretty dumb, but probably not that many in one classification
                List<DiscriminatorClasses.SupportedTypes> prioritizedType = localPreferences.get(classification);
                // Only the first (highest-priority) matching type counts per class, so an
                // attribute scores at most RATIO per class.
                for(int i = 0; i < prioritizedType.size(); i++){
                    if (discriminator.contains(prioritizedType.get(i).getType())) {
                        // we found a match between this preference and this manifest attribute

                        // The 100 is first divided by total number of discriminators,
                        // then divided (integer division) by the position of the match

                        // Add value to score
                        score += RATIO / (i + 1);
                        // Stops after the first match so an attribute listing several types of one
                        // class is not scored twice.
                        break; // Go to next discriminator
                    }
                }
            }
            // Done with this attribute, set score
            a.setScore(score);
        }

        // Final Sort of the filtered list
        Collections.sort(filteredList, new Comparator<Attribute>() {
            // Sorts by descending score; Collections.sort is stable, so equal scores keep their
            // manifest order.
            @Override
            public int compare(Attribute a, Attribute b) {
                // Exact double comparison is enough here because scores are sums of whole numbers.
                if(a.getScore() == b.getScore()) return 0;
                return a.getScore() > b.getScore() ? -1 : 1;
            }
        });

        return filteredList;
    }

    /**
     * Filters out elements by which types we currently support
     * @param inputList The attributes to filter
     * @return The attributes whose type is supported
     */
    private static List<Attribute> filterByType(List<Attribute> inputList){
        // Builds a new list; the input list is left unchanged.
        List<Attribute> toRet = new ArrayList<>();

        // Go through input list filter
        for(Attribute a : inputList){
            // Check if we support type
            String type = a.getType();

            // Types are matched exactly and case-sensitively against DynamicTypes strings; a null
            // type is also dropped.
            if(DynamicTypes.getEnumFromType(type) == null) continue; //Not supported

            toRet.add(a);
        }

        return toRet;
    }

    /**
     * This method looks at the device and formulates preferences for how this
     * device presents content
     */
    private static HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>> getLocalTypePreferences(IliActivity context){
        // Holds one entry for every DiscriminatorClasses value, which filterManifest relies on.
        HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>> toRet = new HashMap<>();

        // Go through each discriminator
        for(DiscriminatorClasses discriminator : DiscriminatorClasses.values()){
            // Get a list based on device preferences
            List<DiscriminatorClasses.SupportedTypes> supportedTypes = getSortedListOfSupportedTypes(context, discriminator);

            // Add the list to map
            toRet.put(discriminator, supportedTypes);
        }


        return toRet;
    }

    /**
     * This method takes in the ordered device preferences and generates a list
     * based on the preferences
     * @param context This is the context that holds values we need
     * @param discriminator This is the discriminator to query
     * @return A list of prioritized types supported by current device
     */
    private static List<DiscriminatorClasses.SupportedTypes> getSortedListOfSupportedTypes(IliActivity context, DiscriminatorClasses discriminator){
        List<DiscriminatorClasses.SupportedTypes> toRet = new ArrayList<>();

        // TODO: More class types
        switch(discriminator){
            // Produces the device density first, then neighbours alternately above and below,
            // nearest first. Example with six densities and the device at index 2: 2, 3, 1, 4, 0,
            // 5.
            case RESOLUTION:
                // Description of algorithm:
                // We find the current resolution number
                // Then we find the index in the list for which it falls in
                // place it as the first element
                // Then we place following elements alternately up and down

                // First find the resolution type for the device
                SupportedTypes deviceResolution = getDensityName(context);

                // Next free slot in sortedList; also caps the list at supportedList.size()
                // entries.
                int index = 1; // Start at index 1, since 0 holds the device resolution
                List<SupportedTypes> supportedList = DiscriminatorClasses.RESOLUTION.getSupportedTypes();

                List<SupportedTypes> sortedList = new ArrayList<>(supportedList.size());
                // Insert
                sortedList.add(0, deviceResolution);

                // Assumes the device density is in the supported list; if indexOf returns -1,
                // upIndex starts at 0 and the list is filled upwards only.
                int offset = supportedList.indexOf(deviceResolution);
                // upIndex, go up one and down one, so start with one
                int upIndex = offset + 1;
                int downIndex = offset - 1;

                // Make sure not out of range: past an end, the loop below stops that direction
                // instead of repeating the device density
                upIndex = Math.min(upIndex, supportedList.size());
                downIndex = Math.max(downIndex, -1);

                // Loop through all elements making sure we don't go out of range
                // Start at offset and fill in
                boolean tooHigh = false, tooLow = false;
                // Runs until both directions are exhausted; once index reaches the size neither
                // branch adds, so the loop always ends.
                do{
                    // Check if still bigger than size
                    if(upIndex >= supportedList.size() || index >= supportedList.size()){
                        tooHigh = true;
                    }else{
                        // Fill in the next element
                        sortedList.add(index, supportedList.get(upIndex));
                        index++;
                    }

                    // Check if still less than zero
                    if(downIndex < 0 || index >= supportedList.size()){
                        tooLow = true;
                    }else{
                        // Fill in the next element
                        sortedList.add(index, supportedList.get(downIndex));
                        index++;
                    }

                    upIndex++;
                    downIndex--;
                }while(!(tooHigh && tooLow));


                // now we have a list sort in order of density
                toRet = sortedList;
                break;
            // Single-entry lists: the current orientation, device type, memory state or OS is the
            // only type that can score for its class.
            case ORIENTATION:
                // Find current orientation
                if(context.isScreenLandscape()) toRet.add(SupportedTypes.LANDSCAPE);
                else toRet.add(SupportedTypes.PORTRAIT);
                break;
            case DEVICE_TYPE:
                // Find current device
                if(context.getResources().getBoolean(R.bool.isTablet)) toRet.add(SupportedTypes.TABLET);
                else toRet.add(SupportedTypes.PHONE);
                break;
            case MEMORY:
                // Get how much memory there is
                toRet.add(getMemoryAvailable(context));
                break;
            case OS:
                // Since we're an android app
                toRet.add(SupportedTypes.ANDROID);
                break;
        }
        return toRet;
    }

    /**
     * This method checks the device and determines whether or not we are low on memory
     * @param context - Context necessary for interacting with the android system
     * @return SupportedTypes.LOW_MEMORY if the system is currently considered to be low on
     * memory and SupportedTypes.HIGH_MEMORY otherwise
     */
    private static SupportedTypes getMemoryAvailable(IliActivity context) {
        // Without the service the memory info keeps its defaults, and lowMemory stays false.
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // Without the service the memory info keeps its defaults
        if (actManager != null) {
            actManager.getMemoryInfo(memInfo);
        }

        if (memInfo.lowMemory){
            return SupportedTypes.LOW_MEMORY;
        }

        return SupportedTypes.HIGH_MEMORY;
    }

    /**
     * This method checks the density attached to the device and translates
     * it into an indicator for device resolution.
     * <p/> LDPI (Low Density) - 120dpi
     * MDPI (Medium Density) - 160dpi AKA Baseline
     * HDPI (High Density) - 240dpi
     * XHDPI (Extra High Density) - 320dpi
     * XXHDPI (Extra Extra High Density) - 480dpi
     * XXXHDPI (Extra Extra Extra High Density) - 640dpi
     */
    private static SupportedTypes getDensityName(IliActivity context) {
        //Dynamic check for dpi
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double density = dm.density;

        // Thresholds follow DisplayMetrics.density, where 1.0 is 160dpi; a density of 2.625 maps
        // to XHDPI, below 1.0 to LDPI.
        if(density >= 4.00) return SupportedTypes.XXXHDPI;
        if(density >= 3.00) return SupportedTypes.XXHDPI;
        if(density >= 2.00) return SupportedTypes.XHDPI;
        if(density >= 1.50) return SupportedTypes.HDPI;
        if(density >= 1.0) return SupportedTypes.MDPI;
        return SupportedTypes.LDPI;

    }
}
