/*
 * Converts between JSON and an AtomicLong, an AtomicLongArray or an enum constant, with read and
 * write both choosing their branch from kind. The numeric branches hand every number token to the
 * delegate adapter and only convert between Number and long values around it. The enum branch
 * scans the enum's constants by reflection, reading NameAlias annotations on their public fields
 * to map JSON strings or numbers to constants and back. Both properties are set once in the
 * constructor, so a single instance keeps no other state between calls.
 */
package com.google.gson

import alias.NameAlias
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import lookup.LookupKey
import marker.ClassMarker
import marker.FieldMarker
import java.io.IOException
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

/**
 * Adapter selected by [kind]:
 * - 0: [AtomicLong], with [delegateOrEnumType] the delegate [TypeAdapter] for the number.
 * - 1: [AtomicLongArray], with [delegateOrEnumType] the delegate [TypeAdapter] used for every element.
 * - anything else: enum, with [delegateOrEnumType] the enum `Class`; constants are matched by name or by
 *   their [NameAlias] value.
 */
class AtomicLongOrEnumTypeAdapter(
    @JvmField val kind: Int,
    @JvmField val delegateOrEnumType: Any,
) : TypeAdapter<Any?>() {

    /**
     * Kind 0 wraps the delegate's number after toLong, which truncates, so a delegate returning
     * the Double 3.9 yields an AtomicLong holding 3.
     */
    @Throws(IOException::class)
    override fun read(reader: JsonReader?): Any? {
        when (kind) {
            0 -> {
                val delegate = delegateOrEnumType as TypeAdapter<*>
                val number = delegate.read(reader) as Number
                return AtomicLong(number.toLong())
            }
            1 -> {
                val delegate = delegateOrEnumType as TypeAdapter<*>
                // Elements are buffered in a list because an AtomicLongArray has a fixed length,
                // and the element count is only known once the closing bracket is reached.
                val values = ArrayList<Long>()
                reader!!.beginArray()
                while (reader.hasNext()) {
                    values.add((delegate.read(reader) as Number).toLong())
                }
                reader.endArray()
                // For the JSON array [5, 7], n is 2 and the result holds 5 then 7; an empty JSON
                // array gives a length-0 array.
                val n = values.size
                val atomic = AtomicLongArray(n)
                for (i in 0 until n) {
                    atomic.set(i, values[i])
                }
                return atomic
            }
            else -> {
                // A string token is matched against constant names and aliases,
                // a number token against numeric aliases.
                val enumType = delegateOrEnumType as Class<*>
                var match: Any? = null
                // A JSON null is consumed and returned as null; the no-match check sits in the
                // other branch, so it is skipped here.
                if (reader != null && reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else {
                    // With a null reader both key parts are null, so nothing can match and the
                    // no-match error is thrown.
                    val key =
                        if (reader == null) {
                            LookupKey(null, null)
                        } else {
                            when (reader.peek()) {
                                JsonToken.STRING -> LookupKey(null, reader.nextString())
                                JsonToken.NUMBER -> LookupKey(reader.nextLong(), null)
                                else -> LookupKey(null, null)
                            }
                        }
                    // Constants are visited in declaration order and the loop stops at the first
                    // hit, so the earlier constant wins when aliases collide.
                    val constants = enumType.enumConstants
                    if (constants != null) {
                        loop@ for (c in constants) {
                            val name = (c as Enum<*>).name
                            // The public field named after the constant carries its annotations; a
                            // missing field surfaces as an IOException.
                            val field: Field =
                                try {
                                    enumType.getField(name)
                                } catch (e: NoSuchFieldException) {
                                    throw IOException(e)
                                }
                            // A numeric key is compared only with aliases, never with names; the
                            // alias text "2" matches the number token 2.
                            val keyLong = key.longKey
                            if (keyLong != null) {
                                val alias = field.getAnnotation(NameAlias::class.java)
                                if (alias != null && keyLong == alias.value.toLong()) {
                                    match = c
                                    break@loop
                                }
                            } else {
                                val keyString = key.stringKey
                                if (keyString != null) {
                                    // The name is tested before the alias, but only within one
                                    // constant; with constants A aliased "B" and then B, the key
                                    // "B" returns A.
                                    if (keyString == name) {
                                        match = c
                                        break@loop
                                    }
                                    val alias = field.getAnnotation(NameAlias::class.java)
                                    if (alias != null && keyString == alias.value) {
                                        match = c
                                        break@loop
                                    }
                                }
                            }
                            field.getAnnotation(FieldMarker::class.java)
                        }
                    }
                    // Reached with a null match when no constant's name or alias equals the key.
                    if (match == null) {
                        // A token that is neither a string nor a number gives a key with both
                        // parts null, so it also ends here.
                        throw IOException("No matching enum field")
                    }
                }
                return match
            }
        }
    }

    /**
     * Kind 0 hands the current long to the delegate, which decides how the number is written.
     */
    @Throws(IOException::class)
    override fun write(writer: JsonWriter?, value: Any?) {
        when (kind) {
            0 -> {
                val atomic = value as AtomicLong
                @Suppress("UNCHECKED_CAST")
                val delegate = delegateOrEnumType as TypeAdapter<Any?>
                delegate.write(writer, atomic.get())
            }
            1 -> {
                val array = value as AtomicLongArray
                @Suppress("UNCHECKED_CAST")
                val delegate = delegateOrEnumType as TypeAdapter<Any?>
                writer!!.beginArray()
                // Elements are fetched one at a time, so another thread updating the array during
                // the loop can leave the output mixing old and new values.
                val n = array.length()
                for (i in 0 until n) {
                    delegate.write(writer, array.get(i))
                }
                writer.endArray()
            }
            else -> {
                // Writes the alias of the matching constant, as a number when the enum
                // class carries ClassMarker.
                val enumType = delegateOrEnumType as Class<*>
                // A null value becomes JSON null, and nothing is written at all when the writer
                // itself is null.
                if (value == null) {
                    writer?.nullValue()
                } else {
                    // The class annotation is read once and decides the output form for every
                    // constant.
                    val classHasOrdinal = enumType.isAnnotationPresent(
                        ClassMarker::class.java,
                    )
                    val constants = enumType.enumConstants
                    if (constants != null) {
                        for (c in constants) {
                            val field: Field =
                                try {
                                    enumType.getField((c as Enum<*>).name)
                                } catch (e: NoSuchFieldException) {
                                    throw IOException(e)
                                }
                            val alias = field.getAnnotation(NameAlias::class.java)
                            // A constant equal to value but without NameAlias does not return here
                            // and falls through to toString, which by default is the constant's
                            // name.
                            if (alias != null && c == value) {
                                if (classHasOrdinal) {
                                    // With ClassMarker present, alias "3" is written as the number
                                    // 3; without it, the string "3" is written.
                                    writer?.value(alias.value.toInt().toLong())
                                } else {
                                    writer?.value(alias.value)
                                }
                                return
                            }
                        }
                    }
                    // No aliased constant matched: fall back to the value's string form.
                    writer?.value(value.toString())
                }
            }
        }
    }
}
