/*
 * Checks that every constant in the generated R class equals the id the resource table resolves
 * for the same type and name, with underscores in style field names read back as dots.
 */
package app.quareza.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyRJavaIdIsTheLinkedOne() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("${type.simpleName}/$name", field.getInt(null),
                res.getIdentifier(name, type.simpleName, "app.quareza.android"))
        }
    }
}
