/*
 * The ConfigValue case that carries a text value for custom attributes.
 */
package app.bridatec.config

data class StringValue(val value: String) : ConfigValue()
