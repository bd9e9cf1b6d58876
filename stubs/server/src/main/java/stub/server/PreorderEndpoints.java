// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The preorder of a pharmacy: its pickup branches and the reservations sent to it, kept in memory.
package stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * GET /pharmacies/{customerNumber}/preorder/branches: {branches[{id, name}]}, the pharmacy itself as the one branch;
 * POST /pharmacies/{customerNumber}/preorders: a reservation (the app's Reservation) is checked and kept; a missing
 * name, e-mail or phone, or no order, answers 400 with the app's OrderErrorResponse {code: 2, message: ["1-1"]}.
 * 404 for an unknown pharmacy.
 */
public final class PreorderEndpoints implements Router.Endpoints {

    private final List<Map<String, Object>> pharmacies;
    private final List<Map<String, Object>> reservations = Collections.synchronizedList(new ArrayList<>());

    public PreorderEndpoints(DataFiles data) {
        this.pharmacies = data.readList(PharmacyEndpoints.DATA_FILE, "pharmacies");
    }

    @Override
    public void register(Router router) {
        router.get("/pharmacies/{customerNumber}/preorder/branches", this::branches);
        router.post("/pharmacies/{customerNumber}/preorders", this::reserve);
    }

    /** The reservations received so far (for tests). */
    public List<Map<String, Object>> reservations() {
        return List.copyOf(reservations);
    }

    private Router.Response branches(Router.Request request) {
        String customerNumber = request.path("customerNumber");
        Map<String, Object> pharmacy = LegalTextEndpoints.pharmacy(pharmacies, customerNumber);
        return Router.Response.json(Map.of("branches", List.of(Map.of("id", customerNumber, "name", pharmacy.get("name")))));
    }

    private Router.Response reserve(Router.Request request) throws java.io.IOException {
        LegalTextEndpoints.pharmacy(pharmacies, request.path("customerNumber"));
        Map<String, Object> reservation = request.jsonBody();
        boolean complete = filled(reservation.get("name")) && filled(reservation.get("email"))
                && filled(reservation.get("phone"))
                && reservation.get("orders") instanceof List && !((List<?>) reservation.get("orders")).isEmpty();
        if (!complete) {
            return Router.Response.json(400, Map.of("code", 2, "message", List.of("1-1")));
        }
        reservations.add(reservation);
        return Router.Response.json(Map.of("status", "received"));
    }

    private static boolean filled(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty();
    }
}
