package norlator.mobile.wub.de.apothekeelixier.modules.tableofcontents.domain

/** One article in the table of contents: its title and the files of its page thumbnails. */
data class TableOfContentItem(val index: Int, val title: String, val thumbnails: List<String>)
