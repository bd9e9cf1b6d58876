/*
 * Lists the languages that articles can be searched in, tying a two-letter code to a menu item id
 * and a Locale. German, English, French and Italian use the JDK's built-in language-only locales.
 * Spanish, Polish, Russian and Turkish are parsed from language_COUNTRY strings, so they also
 * carry a country.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search;

import java.util.Locale;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

import org.apache.commons.lang3.LocaleUtils;

public enum ArticleLanguageCodes {
    DE("de", R.id.action_de, Locale.GERMAN),
    EN("en", R.id.action_en, Locale.ENGLISH),
    ES("es", R.id.action_es, LocaleUtils.toLocale("es_ES")),
    FR("fr", R.id.action_fr, Locale.FRENCH),
    IT("it", R.id.action_it, Locale.ITALIAN),
    PL("pl", R.id.action_pl, LocaleUtils.toLocale("pl_PL")),
    RU("ru", R.id.action_ru, LocaleUtils.toLocale("ru_RU")),
    TR("tr", R.id.action_tr, LocaleUtils.toLocale("tr_TR"));

    private final String code;
    private final int menuId;
    private final Locale locale;

    ArticleLanguageCodes(String code, int menuId, Locale locale) {
        this.code = code;
        this.menuId = menuId;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getMenuId() {
        return menuId;
    }

    /**
     * Returns the constant name, e.g. "DE", not the lowercase code "de".
     */
    @Override
    public String toString() {
        return name();
    }
}
