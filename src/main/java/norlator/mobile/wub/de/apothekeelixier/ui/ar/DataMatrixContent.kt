package norlator.mobile.wub.de.apothekeelixier.ui.ar

/** Whether the code holds a German medication plan (the XML of its DataMatrix, root element `MP`). */
fun String.isDataMatrix(): Boolean = trimStart().startsWith("<MP")
