// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The service catalogue of a pharmacy, computed from data/pharmacy-services.json and data/pharmacies.json.
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /pharmacies/{customerNumber}/services: the pharmacy's services {id, title, description}; [] when its
 * appConfig.serviceCatalogItems is not enabled, 404 for an unknown pharmacy.
 */
public final class PharmacyServicesEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "pharmacy-services.json";

    private final List<Map<String, Object>> pharmacies;
    private final List<Map<String, Object>> services;
    private final Map<String, Object> offered;

    @SuppressWarnings("unchecked")
    public PharmacyServicesEndpoints(DataFiles data) {
        this.pharmacies = data.readList(PharmacyEndpoints.DATA_FILE, "pharmacies");
        this.services = data.readList(DATA_FILE, "services");
        Object offeredValue = data.readObject(DATA_FILE).get("offered");
        this.offered = offeredValue instanceof Map ? (Map<String, Object>) offeredValue : Map.of();
    }

    @Override
    public void register(Router router) {
        router.get("/pharmacies/{customerNumber}/services", this::services);
    }

    @SuppressWarnings("unchecked")
    private Router.Response services(Router.Request request) {
        String customerNumber = request.path("customerNumber");
        Map<String, Object> pharmacy = LegalTextEndpoints.pharmacy(pharmacies, customerNumber);
        Map<String, Object> appConfig = (Map<String, Object>) pharmacy.get("appConfig");
        Object catalog = appConfig == null ? null : appConfig.get("serviceCatalogItems");
        if (!(catalog instanceof Map) || !Boolean.TRUE.equals(((Map<String, Object>) catalog).get("enabled"))) {
            return Router.Response.json(List.of());
        }
        Object ids = offered.get(customerNumber);
        if (!(ids instanceof List)) {
            return Router.Response.json(services);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object id : (List<Object>) ids) {
            for (Map<String, Object> service : services) {
                if (id.equals(service.get("id"))) {
                    result.add(service);
                }
            }
        }
        return Router.Response.json(result);
    }
}
