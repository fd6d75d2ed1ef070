/*
 * A Robolectric shadow of Geocoder whose reverse look-up returns the first maxResults entries of a
 * static list that tests set.
 */
package com.welletor.dmd_lib;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The host's geocoding service: answers every reverse look-up with the addresses a test gives. */
@Implements(Geocoder.class)
public class HostGeocoder {
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a view of the shared list, capped at its size so a short list doesn't throw.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}
