package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import java.util.Calendar

/** What the emergency search looks for: a postal code, city or name (none: near the user) on a day. */
data class SearchParams(val searchTerm: String?, val date: Calendar)
