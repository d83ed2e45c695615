package co.dalnorex.terrartandroid.models

/**
 * Represents a connected device.
 *
 * This data class holds information about a connected device, including its unique identifier,
 * name, and type.
 *
 * @property id A unique identifier for the device.
 * @property name The friendly name of the device (e.g., "MacBook Pro").
 * @property type The type of the device, indicating whether it is a smartphone, wearable, or any other category.
 */
data class ConnectedDevice(
    val id: String,           // Unique identifier for the device
    val name: String?,        // Name of the device (e.g., "MacBook Pro")
    val type: String          // Type of the device (e.g., smartphone, wearable, etc.)
)
