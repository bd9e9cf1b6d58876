// Stand-in for play-services-oss-licenses (com.google.android.gms:play-services-oss-licenses), which no registry here serves.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the open-source libraries whose licence texts are plain text files in the assets folder
 * [LICENSES_FOLDER] (file name = library name); tapping one shows its text.
 */
class OssLicensesMenuActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(TITLE)
        val libraries = assets.list(LICENSES_FOLDER).orEmpty().sorted()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, libraries)
        list.setOnItemClickListener { _, _, position, _ ->
            val name = libraries[position]
            val text = assets.open("$LICENSES_FOLDER/$name").bufferedReader().use { it.readText() }
            AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        setContentView(list)
    }

    private companion object {
        const val LICENSES_FOLDER = "oss_licenses"
        const val TITLE = "Open-Source-Lizenzen"
    }
}
