// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The emergency (duty) pharmacies of a day near a place, computed from data/emergency-pharmacies.json.
package stub.server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /emergency-pharmacies?q=text[&date=yyyy-MM-dd] and GET /emergency-pharmacies?lat=..&lon=..[&radius=km][&date=..]:
 * the pharmacies on duty that day (default today) within the radius (default 25 km) of the position, or of the
 * first rota pharmacy whose postal code starts with the number, or whose name, street or city contain the words,
 * given in q; nearest first, with distanceKm. 404 when q matches no place of the rota.
 */
public final class EmergencyEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "emergency-pharmacies.json";
    static final double DEFAULT_RADIUS_KM = 25.0;
    static final int DUTY_GROUPS = 3;
    /** The duty runs from this time of its day until this time of the next. */
    static final java.time.LocalTime DUTY_CHANGE = java.time.LocalTime.of(8, 30);

    private final List<Map<String, Object>> pharmacies;

    public EmergencyEndpoints(DataFiles data) {
        this.pharmacies = data.readList(DATA_FILE, "pharmacies");
    }

    @Override
    public void register(Router router) {
        router.get("/emergency-pharmacies", this::search);
    }

    private Router.Response search(Router.Request request) {
        String text = request.query("q");
        Double latitude = request.queryDouble("lat");
        Double longitude = request.queryDouble("lon");
        Double radius = request.queryDouble("radius");
        if ((latitude == null) != (longitude == null)) {
            throw new Router.HttpError(400, "lat and lon go together");
        }
        if (text == null && latitude == null) {
            throw new Router.HttpError(400, "Search needs q or lat and lon");
        }
        LocalDate date = date(request.query("date"));
        if (latitude == null) {
            Map<String, Object> place = pharmacies.stream()
                    .filter(pharmacy -> PharmacyEndpoints.matchesText(pharmacy, text))
                    .findFirst()
                    .orElseThrow(() -> new Router.HttpError(404, "No emergency pharmacy for " + text));
            latitude = number(place, "latitude");
            longitude = number(place, "longitude");
        }
        double radiusKm = radius == null ? DEFAULT_RADIUS_KM : radius;
        long group = Math.floorMod(date.toEpochDay(), DUTY_GROUPS);

        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> pharmacy : pharmacies) {
            if (((Number) pharmacy.get("dutyGroup")).longValue() != group) {
                continue;
            }
            double km = PharmacyEndpoints.distanceKm(latitude, longitude, number(pharmacy, "latitude"), number(pharmacy, "longitude"));
            if (km > radiusKm) {
                continue;
            }
            Map<String, Object> entry = entry(pharmacy);
            entry.put("distanceKm", Math.round(km * 10) / 10.0);
            entry.put("dutyDate", date.toString());
            entry.put("dutyFrom", date.atTime(DUTY_CHANGE).toString());
            entry.put("dutyUntil", date.plusDays(1).atTime(DUTY_CHANGE).toString());
            hits.add(entry);
        }
        hits.sort(Comparator.comparingDouble(e -> ((Number) e.get("distanceKm")).doubleValue()));
        return Router.Response.json(hits);
    }

    private static LocalDate date(String value) {
        if (value == null) {
            // before the morning change the duty of the day before still runs
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            return now.toLocalTime().isBefore(DUTY_CHANGE) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
        }
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw new Router.HttpError(400, "Parameter date is not yyyy-MM-dd: " + value);
        }
    }

    /** The shape the app reads as EmergencyPharmacy. */
    private static Map<String, Object> entry(Map<String, Object> pharmacy) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("street", pharmacy.get("street"));
        address.put("postalCode", pharmacy.get("postalCode"));
        address.put("city", pharmacy.get("city"));
        Map<String, Object> geoLocation = new LinkedHashMap<>();
        geoLocation.put("latitude", pharmacy.get("latitude"));
        geoLocation.put("longitude", pharmacy.get("longitude"));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("address", address);
        location.put("geoLocation", geoLocation);
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("phone", pharmacy.get("phone"));

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", pharmacy.get("name"));
        entry.put("location", location);
        entry.put("contact", contact);
        return entry;
    }

    private static double number(Map<String, Object> pharmacy, String key) {
        return ((Number) pharmacy.get(key)).doubleValue();
    }
}
