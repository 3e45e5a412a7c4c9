// Stand-in for Expo's argument conversion (expo.modules.kotlin): not rebuilt here. Turns a JSON value
// as JS sends it (org.json types) into a declared Kotlin type: strings, numbers, booleans, lists and
// Records filled through their @Field properties.
package expo.modules.kotlin.modules

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import org.json.JSONArray
import org.json.JSONObject

object JsonArguments {
  fun convert(value: Any?, type: Type): Any? {
    if (value == null || value == JSONObject.NULL) return null
    if (type is WildcardType) return convert(value, type.upperBounds[0])
    val raw = ((type as? ParameterizedType)?.rawType ?: type) as Class<*>
    return try {
      when {
        raw == String::class.java -> value as String
        raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
        raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
        raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
        raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
        List::class.java.isAssignableFrom(raw) -> {
          val element = (type as ParameterizedType).actualTypeArguments[0]
          val array = value as JSONArray
          List(array.length()) { convert(array.opt(it), element) }
        }
        Record::class.java.isAssignableFrom(raw) -> toRecord(value as JSONObject, raw)
        else -> value
      }
    } catch (e: ClassCastException) {
      throw CodedException("ERR_ARGUMENT_CAST", "cannot convert $value to ${type.typeName}", e)
    }
  }

  private fun toRecord(obj: JSONObject, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (!field.isAnnotationPresent(Field::class.java) || !obj.has(field.name)) continue
      field.isAccessible = true
      field.set(record, convert(obj.get(field.name), field.genericType))
    }
    return record
  }
}
