// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Content: home-screen layouts, articles (news and knowledge), special offers, magazines and kiosk issues.
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /pharmacies/{customerNumber}/homescreen, /pharmacies/{customerNumber}/offers, /pharmacies/{customerNumber}/magazines,
 * GET /content/articles?type=..&lang=..[&q=text], GET /content/articles/{type}/{id}?lang=.. and GET /issues.
 * Pharmacy answers follow the pharmacy's app configuration in data/pharmacies.json; image names become urls of this server.
 */
public final class ContentEndpoints implements Router.Endpoints {

    /**
     * Used when the request has no lang, and as the fallback version of an article that lacks the
     * requested language; compared as-is with each article's "lang" value.
     */
    static final String DEFAULT_LANGUAGE = "de";

    /**
     * Loaded once by the constructor and shared by every request, so handlers copy a map before
     * removing or adding keys; edits to the data files need a new instance.
     */
    private final List<Map<String, Object>> pharmacies;
    private final Map<String, Object> homeScreen;
    private final List<Map<String, Object>> articles;
    private final List<Map<String, Object>> offers;
    private final Map<String, Object> magazines;
    private final List<Map<String, Object>> issues;

    /**
     * Each read throws IllegalStateException for a missing file or a missing list key, so bad data
     * stops the server here rather than on a request.
     */
    public ContentEndpoints(DataFiles data) {
        this.pharmacies = data.readList(PharmacyEndpoints.DATA_FILE, "pharmacies");
        this.homeScreen = data.readObject("homescreen.json");
        this.articles = data.readList("articles.json", "articles");
        this.offers = data.readList("offers.json", "offers");
        this.magazines = data.readObject("magazines.json");
        this.issues = data.readList("issues.json", "issues");
    }

    @Override
    public void register(Router router) {
        // Each of these three handlers looks the pharmacy up first, so an unknown customer number
        // gives 404 before any feature check.
        router.get("/pharmacies/{customerNumber}/homescreen", this::homeScreen);
        router.get("/pharmacies/{customerNumber}/offers", this::offers);
        router.get("/pharmacies/{customerNumber}/magazines", this::magazines);
        router.get("/content/articles", this::teasers);
        // The type segment must equal an article's "type" exactly, e.g. NEWS; no case folding is
        // done on it.
        router.get("/content/articles/{type}/{id}", this::article);
        router.get("/issues", request -> Router.Response.json(issues));
    }

    /** The layouts of data/homescreen.json with the pharmacy's colour (appConfig.homeScreen.pharmacyColorString). */
    private Router.Response homeScreen(Router.Request request) {
        Map<String, Object> config = appConfig(pharmacy(request));
        // Copied so that removing "_comment" and adding the colour leave the shared homeScreen map
        // unchanged for later requests.
        Map<String, Object> answer = new LinkedHashMap<>(homeScreen);
        answer.remove("_comment");
        Object style = config.get("homeScreen");
        // The key is always present; it is null when appConfig has no homeScreen map.
        answer.put("pharmacyColorString", style instanceof Map ? ((Map<?, ?>) style).get("pharmacyColorString") : null);
        return Router.Response.json(answer);
    }

    /** The offers when the pharmacy has them switched on, otherwise none. */
    private Router.Response offers(Router.Request request) {
        Map<String, Object> config = appConfig(pharmacy(request));
        // Only a Boolean true counts, so a missing feature or a string "true" gives an empty list.
        return Router.Response.json(enabled(config, "specialOffers", "enabled") ? offers : List.of());
    }

    /** The magazine page with the pharmacy's name, or an empty page when the pharmacy shows no magazines. */
    private Router.Response magazines(Router.Request request) {
        Map<String, Object> pharmacy = pharmacy(request);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!enabled(appConfig(pharmacy), "printMagazines", "previewEnabled")) {
            answer.put("html", "");
            answer.put("covers", List.of());
            return Router.Response.json(answer);
        }
        // magazines.json must hold a string "html" and a list "covers"; a pharmacy without a name
        // puts the text "null" into the page.
        answer.put("html", ((String) magazines.get("html")).replace("{pharmacyName}", String.valueOf(pharmacy.get("name"))));
        List<Map<String, Object>> covers = new ArrayList<>();
        for (Object cover : (List<?>) magazines.get("covers")) {
            Map<?, ?> entry = (Map<?, ?>) cover;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("magazine", entry.get("magazine"));
            // A cover without an image name gets "" instead of a url.
            out.put("imageUrl", imageUrl(request, entry.get("image")));
            covers.add(out);
        }
        answer.put("covers", covers);
        return Router.Response.json(answer);
    }

    /** Teasers of one type in one language (German when the language has none); news newest first, others by title. */
    private Router.Response teasers(Router.Request request) {
        String type = request.query("type");
        if (type == null) {
            throw new Router.HttpError(400, "Parameter type is missing");
        }
        String text = request.query("q");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> article : inLanguage(type, language(request))) {
            // Both sides pass through PharmacyEndpoints.normalize and the query must appear inside
            // the title; without q every article of the type is kept.
            if (text != null && !PharmacyEndpoints.normalize(String.valueOf(article.get("title"))).contains(PharmacyEndpoints.normalize(text))) {
                continue;
            }
            Map<String, Object> teaser = new LinkedHashMap<>();
            teaser.put("id", article.get("id"));
            teaser.put("title", article.get("title"));
            teaser.put("overhead", article.get("overhead"));
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("mainImageUrl", imageUrl(request, article.get("image")));
            teaser.put("image", image);
            teaser.put("date", article.get("date"));
            hits.add(teaser);
        }
        // Dates compare as text, so newest-first holds only for fixed-width year-month-day
        // strings; List.sort is stable, so equal keys keep the order inLanguage gave.
        if ("NEWS".equals(type)) {
            hits.sort(Comparator.comparing((Map<String, Object> t) -> String.valueOf(t.get("date"))).reversed());
        } else {
            hits.sort(Comparator.comparing(t -> PharmacyEndpoints.normalize(String.valueOf(t.get("title")))));
        }
        // The date is dropped only after sorting because the NEWS comparator reads it; teasers are
        // sent without it.
        hits.forEach(t -> t.remove("date"));
        return Router.Response.json(hits);
    }

    private Router.Response article(Router.Request request) {
        String type = request.path("type");
        String id = request.path("id");
        for (Map<String, Object> article : inLanguage(type, language(request))) {
            // The path id is a string, so an id stored as a JSON number never matches and gives
            // 404.
            if (id.equals(article.get("id"))) {
                // Copied before stripping teaser-only fields so the shared article keeps them for
                // teasers.
                Map<String, Object> answer = new LinkedHashMap<>(article);
                answer.remove("type");
                answer.remove("lang");
                answer.remove("date");
                answer.remove("overhead");
                answer.remove("image");
                return Router.Response.json(answer);
            }
        }
        throw new Router.HttpError(404, "No article " + type + "/" + id);
    }

    /** The articles of a type in the language, each id once: the language's own version, else the German one. */
    private List<Map<String, Object>> inLanguage(String type, String language) {
        // Keyed by id in first-seen order. Example with lang "en" and articles a/de, a/en, b/de: a
        // is first stored as German, then replaced by the English version in the same position,
        // and b stays German.
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> article : articles) {
            if (!type.equals(article.get("type"))) {
                continue;
            }
            Object lang = article.get("lang");
            // A German version is added only while the id is absent, so it never overwrites the
            // requested language; articles in neither language are dropped.
            if (language.equals(lang) || (DEFAULT_LANGUAGE.equals(lang) && !byId.containsKey(article.get("id")))) {
                byId.put(article.get("id"), article);
            }
        }
        return new ArrayList<>(byId.values());
    }

    private static String language(Router.Request request) {
        String lang = request.query("lang");
        // Lower-cased, so "EN" finds articles whose "lang" is "en"; the data must use lower case.
        return lang == null ? DEFAULT_LANGUAGE : lang.toLowerCase();
    }

    private Map<String, Object> pharmacy(Router.Request request) {
        String customerNumber = request.path("customerNumber");
        for (Map<String, Object> pharmacy : pharmacies) {
            // Compared as strings, so a customerNumber stored as a JSON number is never found.
            if (customerNumber.equals(pharmacy.get("customerNumber"))) {
                return pharmacy;
            }
        }
        throw new Router.HttpError(404, "No pharmacy with customer number " + customerNumber);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> appConfig(Map<String, Object> pharmacy) {
        Object config = pharmacy.get("appConfig");
        // A pharmacy without an appConfig map behaves as if every feature were off and gets no
        // colour.
        return config instanceof Map ? (Map<String, Object>) config : Map.of();
    }

    private static boolean enabled(Map<String, Object> config, String feature, String flag) {
        Object entry = config.get(feature);
        return entry instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) entry).get(flag));
    }

    /** An image name as a url of this server; "" for none. */
    private static String imageUrl(Router.Request request, Object name) {
        // Non-string names and empty names both give "" rather than a url.
        return name instanceof String && !((String) name).isEmpty() ? request.baseUrl() + "images/" + name : "";
    }
}
