// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The preorder of a pharmacy: its pickup branches and the reservations sent to it, kept in memory.
package stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * GET /pharmacies/{customerNumber}/preorder/branches: {branches[{id, name}]}, the pharmacy itself as the one branch;
 * POST /pharmacies/{customerNumber}/preorders: a reservation (the app's Reservation) is checked and kept; a refused
 * one answers 400 with the app's OrderErrorResponse {code, message: [reason]}: code 2 "1-1" a missing name, e-mail or
 * phone, or no order; 2 "1-13" an e-mail without "@"; 2 "3-1" a pickup time in the past; 2 "2-1" a narcotic ordered
 * (selling state 4 in drugs.json); 2 "2-2" a drug out of distribution (distribution state other than 1); 3 "0-0" the
 * pharmacy takes no reservations (no app subscription); 5 "0-0" the e-mail has MAX_OPEN reservations already.
 * 404 for an unknown pharmacy.
 */
public final class PreorderEndpoints implements Router.Endpoints {

    static final int MAX_OPEN = 5;

    private final List<Map<String, Object>> pharmacies;
    private final List<Map<String, Object>> drugs;
    private final List<Map<String, Object>> reservations = Collections.synchronizedList(new ArrayList<>());

    public PreorderEndpoints(DataFiles data) {
        this.pharmacies = data.readList(PharmacyEndpoints.DATA_FILE, "pharmacies");
        this.drugs = data.readList(DrugEndpoints.DATA_FILE, "drugs");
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
        Map<String, Object> pharmacy = LegalTextEndpoints.pharmacy(pharmacies, request.path("customerNumber"));
        Map<String, Object> reservation = request.jsonBody();
        boolean complete = filled(reservation.get("name")) && filled(reservation.get("email"))
                && filled(reservation.get("phone"))
                && reservation.get("orders") instanceof List && !((List<?>) reservation.get("orders")).isEmpty();
        String email = String.valueOf(reservation.get("email")).trim();
        long sameEmail = reservations.stream().filter(kept -> email.equalsIgnoreCase(String.valueOf(kept.get("email")).trim())).count();
        int code = 2;
        String reason = null;
        if (!Boolean.TRUE.equals(pharmacy.get("hasSubscription"))) {
            code = 3;
            reason = "0-0";
        } else if (!complete) {
            reason = "1-1";
        } else if (!email.contains("@")) {
            reason = "1-13";
        } else if (!(reservation.get("orderDue") instanceof Number)
                || ((Number) reservation.get("orderDue")).longValue() < System.currentTimeMillis()) {
            reason = "3-1";
        } else if (ordersState(reservation, "sellingState", 4)) {
            reason = "2-1";
        } else if (ordersState(reservation, "distributionState", -1)) {
            reason = "2-2";
        } else if (sameEmail >= MAX_OPEN) {
            code = 5;
            reason = "0-0";
        }
        if (reason != null) {
            return Router.Response.json(400, Map.of("code", code, "message", List.of(reason)));
        }
        reservations.add(reservation);
        return Router.Response.json(Map.of("status", "received"));
    }

    /**
     * Whether an order of the reservation is a drug of drugs.json whose details' state (sellingState or
     * distributionState) has the id; -1 stands for any id other than 1 (in distribution).
     */
    @SuppressWarnings("unchecked")
    private boolean ordersState(Map<String, Object> reservation, String state, int id) {
        for (Object order : (List<Object>) reservation.get("orders")) {
            Object pzn = ((Map<String, Object>) order).get("pzn");
            for (Map<String, Object> drug : drugs) {
                if (pzn == null || !String.valueOf(pzn).replaceFirst("^0+", "").equals(String.valueOf(drug.get("pzn")).replaceFirst("^0+", ""))) {
                    continue;
                }
                Object value = ((Map<String, Object>) ((Map<String, Object>) drug.get("details")).get(state)).get("id");
                int stateId = value instanceof Number ? ((Number) value).intValue() : 1;
                if (id == -1 ? stateId != 1 : stateId == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean filled(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty();
    }
}
