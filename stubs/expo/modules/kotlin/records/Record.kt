// Stand-in for Expo's records (expo.modules.kotlin.records): a JS object converted field by field
// into a class whose @Field properties it fills. Not rebuilt here.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
