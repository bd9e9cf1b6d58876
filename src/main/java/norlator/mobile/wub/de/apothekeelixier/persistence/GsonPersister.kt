package norlator.mobile.wub.de.apothekeelixier.persistence

import com.google.gson.Gson
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.LongStringType
import java.lang.reflect.Field

/**
 * ORMLite persister that stores any field value as Gson JSON text and reads it back with the field's generic type.
 */
class GsonPersister private constructor() : LongStringType(SqlType.LONG_STRING, arrayOf()) {

    override fun isValidForField(field: Field): Boolean = true

    override fun javaToSqlArg(fieldType: FieldType, javaObject: Any?): Any? =
        javaObject?.let { gson.toJson(it) }

    override fun sqlArgToJava(fieldType: FieldType, sqlArg: Any?, columnPos: Int): Any? =
        (sqlArg as? String)?.let { gson.fromJson<Any>(it, fieldType.field.genericType) }

    companion object {
        private val gson = Gson()
        private val singleton = GsonPersister()

        @JvmStatic
        fun getSingleton(): GsonPersister = singleton
    }
}
