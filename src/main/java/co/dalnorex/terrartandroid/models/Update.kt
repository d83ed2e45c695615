/*
 * Data holder for one update; all fields are nullable and default to null.
 */
package co.dalnorex.terrartandroid.models

import java.util.ArrayList

data class Update(
    var ts: String? = null,
    var `val`: Double? = null,
    var type: String? = null,
    var d: ArrayList<Double>? = null
) {
    /**
     * Sets the first three fields and leaves d null.
     */
    constructor(ts: String, `val`: Double, t: String): this(ts,`val`, t, null)
}
