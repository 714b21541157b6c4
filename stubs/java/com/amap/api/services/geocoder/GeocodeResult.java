// Stand-in for the AMap search SDK's forward-geocode result (the app never asks for one); not the
// real SDK.
package com.amap.api.services.geocoder;

public class GeocodeResult {
    GeocodeResult() {
    }
}
