/*
 * Checks how the SDK's DataTypes map to Google Fit realtime categories, and how a Fit data type
 * maps back to a category. Two types are checked for their category, and ECG for having none.
 * Every type that has a category must survive the round trip. Two edge cases are also checked:
 * when two categories share a Fit type, the first declared wins, and a Fit type with no category
 * throws.
 */
package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J13: data types to Google Fit categories, and Fit types back to categories. */
class GoogleFitTypesTest {

    @Test
    fun dataTypesMapToTheirCategoryAndBack() {
        assertEquals(GoogleFitRealtimeCategories.AGGREGATE_HEART_RATE_SUMMARY, DataTypes.convertToGoogleFitType(DataTypes.HEART_RATE))
        assertEquals(GoogleFitRealtimeCategories.DISTANCE, DataTypes.convertToGoogleFitType(DataTypes.DISTANCE))
        assertNull(DataTypes.convertToGoogleFitType(DataTypes.ECG))
        for (type in DataTypes.values()) {
            // Types with no Fit category, such as ECG, are skipped rather than failing the round
            // trip.
            val category = DataTypes.convertToGoogleFitType(type) ?: continue
            assertEquals(category, GoogleFitRealtimeCategories.from(category.type))
        }
        // A type shared by two categories resolves to the first one declared.
        assertEquals(GoogleFitRealtimeCategories.OXYGEN_SATURATION_SUMMARY, GoogleFitRealtimeCategories.from(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY))
    }

    /**
     * from throws NoSuchElementException when no category carries the given Fit type; the plain
     * heart-rate BPM type is such a type here.
     */
    @Test(expected = NoSuchElementException::class)
    fun aFitTypeWithNoCategoryThrows() {
        GoogleFitRealtimeCategories.from(DataType.TYPE_HEART_RATE_BPM)
    }
}
