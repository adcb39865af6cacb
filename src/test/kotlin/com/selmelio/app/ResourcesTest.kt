/*
 * Walks each nested type class of R by reflection and checks every int field against the Resources
 * table. For each id, the type and entry names must match the class and field. Where the type is
 * listed, the resource must also load.
 */
package com.selmelio.app

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every id of the given R.java resolves, under its own type and name, to a resource that loads. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val res = context.resources

    /**
     * getInt(null) works here because R fields are static.
     */
    private fun ids(type: Class<*>) = type.fields.map { it.name to it.getInt(null) }

    @Test
    fun everyIdResolvesToItsNamedResource() {
        for (type in R::class.java.classes) for ((name, id) in ids(type)) {
            assertEquals(type.simpleName, res.getResourceTypeName(id))
            // An entry name with dots appears in R with underscores, so Theme.App becomes
            // Theme_App before the names are compared.
            assertEquals(name, res.getResourceEntryName(id).replace('.', '_'))
            // A type not listed here gets only the two name checks. For bool, layout and xml, a
            // failed load throws instead of asserting.
            when (type.simpleName) {
                "string" -> assertNotNull(name, res.getString(id))
                "plurals" -> assertTrue(name, res.getQuantityText(id, 2).isNotEmpty())
                "array" -> assertTrue(name, res.getStringArray(id).isNotEmpty())
                "bool" -> res.getBoolean(id)
                "drawable" -> assertNotNull(name, ResourcesCompat.getDrawable(res, id, null))
                "font" -> assertNotNull(name, ResourcesCompat.getFont(context, id))
                "layout" -> res.getLayout(id).close()
                "xml" -> res.getXml(id).close()
            }
        }
    }
}
