// Stand-in for Play services' geofencing (GeofencingClient), which can't be had on this host: it
// keeps the fences the app adds and the PendingIntent their transitions go to, answers that they
// are added or removed, and reports entering a fence as Play services does, through that intent.
// Installed for every test in src/test/resources/robolectric.properties.
package com.zalsatix.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(GeofencingClient.class)
public class PlayServicesGeofencing {
    private static final List<Geofence> fences = new ArrayList<>();
    private static final List<String> removed = new ArrayList<>();
    private static PendingIntent target;

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // Every fence lands in one list whatever its PendingIntent, and each add replaces the
        // target, unlike Play services, which keeps fences per intent.
        fences.addAll(request.getGeofences());
        target = intent;
        // Answered as done at once; Play services completes the task later.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> ids) {
        fences.removeIf(fence -> ids.contains(fence.getRequestId()));
        removed.addAll(ids);
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset() {
        fences.clear();
        removed.clear();
        target = null;
    }

    /** The fences the app has added and not removed. */
    public static List<Geofence> fences() {
        return new ArrayList<>(fences);
    }

    /** The ids of the fences the app asked to remove. */
    public static List<String> removed() {
        return new ArrayList<>(removed);
    }

    /** Where the app wants the transitions of its fences. */
    public static PendingIntent target() {
        return target;
    }

    /** The device entered the fence: the transition goes to the app's PendingIntent. */
    public static void enter(Geofence fence) throws PendingIntent.CanceledException {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> triggering = new ArrayList<>(Arrays.asList(parcel.marshall()));
        parcel.recycle();
        target.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering));
    }
}
