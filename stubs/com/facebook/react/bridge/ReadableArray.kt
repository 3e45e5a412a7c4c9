// Stand-in for React Native's ReadableArray (com.facebook.react.bridge): the arguments of a view
// command. Not rebuilt here; backed by a plain list.
package com.facebook.react.bridge

class ReadableArray(private val values: List<Any?>) {
  fun size(): Int = values.size

  fun getDouble(index: Int): Double = (values[index] as Number).toDouble()

  fun getString(index: Int): String? = values[index] as String?
}
