// Stand-in for Cloud Firestore (a server no registry here serves): a small working replacement that
// keeps documents in memory for the life of the process. Objects are written through their bean
// getters and read back through a no-argument constructor and their fields, as the real client
// does; queries really filter, order and limit; snapshot listeners and Task listeners run on the
// main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

/**
 * Holds documents in a process-wide map and runs reads, writes, queries and listeners against that
 * map. Unlike the real client, getInstance needs no initialized FirebaseApp, and every Task is
 * already complete when it is returned. No call reports PERMISSION_DENIED or UNAVAILABLE, and
 * listeners always get a null error.
 */
internal typealias Fields = Map<String, Any?>
internal typealias Op = Pair<String, (Fields?) -> Fields?>

class FirebaseFirestore private constructor() {
    // Document path ("users/u1/notes/n1") -> its fields.
    private val docs = HashMap<String, Fields>()
    private val listeners = mutableListOf<Listening>()

    private inner class Listening(val affects: (String) -> Boolean, val deliver: () -> Unit) : ListenerRegistration {
        @Volatile var active = true

        fun fire() = Handler(Looper.getMainLooper()).post { if (active) deliver() }

        override fun remove() {
            active = false
            synchronized(docs) { listeners.remove(this) }
        }
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))

    fun batch() = WriteBatch(this)

    internal fun <T> task(block: () -> T?): Task<T> = TaskCompletionSource<T>().apply {
        try {
            setResult(synchronized(docs) { block() })
        } catch (e: Exception) {
            setException(e)
        }
    }.task

    internal fun read(path: String): Fields? = synchronized(docs) { docs[path] }

    internal fun read(collectionPath: String, keep: (String, Fields) -> Boolean) = synchronized(docs) {
        docs.filter { (path, fields) -> path.substringBeforeLast('/') == collectionPath && keep(path, fields) }
    }

    // Applies every change or none, then tells the listeners of the touched documents.
    internal fun apply(ops: List<Op>): Task<Void> {
        val done = task<Void> {
            val staged = LinkedHashMap<String, Fields?>()
            for ((path, change) in ops) staged[path] = change(if (path in staged) staged[path] else docs[path])
            staged.forEach { (path, fields) -> if (fields == null) docs.remove(path) else docs[path] = fields }
            null
        }
        if (done.isSuccessful) {
            // Each listener on a touched document or collection is fired, even when its query
            // result has not changed, while the real client reports only changes.
            synchronized(docs) { listeners.filter { l -> ops.any { l.affects(it.first) } } }.forEach { it.fire() }
        }
        return done
    }

    internal fun listen(affects: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration =
        Listening(affects, deliver).also { synchronized(docs) { listeners.add(it) }; it.fire() }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Fields) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun derive(filter: ((Fields) -> Boolean)? = null, order: Pair<String, Direction>? = null, max: Long = this.max) =
        Query(firestore, collectionPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), max)

    fun whereEqualTo(field: String, value: Any?): Query =
        derive(filter = { field in it && same(it[field], value) })

    /**
     * An empty list simply matches nothing here; the real client rejects an empty whereIn list
     * with IllegalArgumentException.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        derive(filter = { fields -> field in fields && values.any { same(fields[field], it) } })

    // As on the server, a document without the ordering field is left out.
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        derive(filter = { field in it }, order = field to direction)

    /**
     * The value is not checked: the real client throws for a limit that is not positive. Here zero
     * gives an empty result, and a negative limit fails only when the query runs.
     */
    fun limit(limit: Long): Query = derive(max = limit)

    fun get(): Task<QuerySnapshot> = firestore.task { run() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ it.substringBeforeLast('/') == collectionPath }) { listener.onEvent(run(), null) }

    private fun run(): QuerySnapshot {
        val found = firestore.read(collectionPath) { _, fields -> filters.all { it(fields) } }
        var order: Comparator<Map.Entry<String, Fields>> = compareBy { it.key }
        for ((field, direction) in orders.reversed()) {
            val byField = Comparator<Map.Entry<String, Fields>> { a, b -> compareValues(a.value[field], b.value[field]) }
            order = (if (direction == Direction.ASCENDING) byField else byField.reversed()).then(order)
        }
        return QuerySnapshot(found.entries.sortedWith(order).take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { QueryDocumentSnapshot(DocumentReference(firestore, it.key), it.value) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(firestore, "$path/${documentPath.trim('/')}")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')
    val parent: CollectionReference get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = firestore.task { snapshot() }

    fun set(data: Any): Task<Void> = firestore.apply(listOf(setOp(data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.apply(listOf(setOp(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.apply(listOf(updateOp(data)))

    /**
     * Field names are used as given, so "a.b" becomes one top-level key, where the real client
     * reads dots as a path into nested maps.
     */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { it[0] as String to it[1] })

    fun delete(): Task<Void> = firestore.apply(listOf(path to { _ -> null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it == path }) { listener.onEvent(snapshot(), null) }

    internal fun snapshot() = DocumentSnapshot(this, firestore.read(path))

    internal fun setOp(data: Any, options: SetOptions?): Op {
        @Suppress("UNCHECKED_CAST")
        val fields = Values.write(data) as? Fields ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object")
        // Merge here replaces whole top-level fields, while the real merge option merges nested
        // maps field by field.
        return path to { old -> if (options?.merge == true) old.orEmpty() + fields else fields }
    }

    internal fun updateOp(data: Map<String, Any?>): Op {
        val fields = data.mapValues { Values.write(it.value) }
        return path to { old ->
            (old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)) + fields
        }
    }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val ops = mutableListOf<Op>()

    fun set(documentRef: DocumentReference, data: Any) = apply { ops.add(documentRef.setOp(data, null)) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) = apply { ops.add(documentRef.setOp(data, options)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { ops.add(documentRef.updateOp(data)) }

    fun delete(documentRef: DocumentReference) = apply { ops.add(documentRef.path to { _ -> null }) }

    /**
     * The batch stays usable and can be committed again, while the real WriteBatch throws on any
     * use after commit.
     */
    fun commit(): Task<Void> = firestore.apply(ops.toList())
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Fields?) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = fields?.let { Values.write(it) as Map<String, Any> }

    fun exists() = fields != null

    fun contains(field: String) = fields?.containsKey(field) == true

    fun get(field: String): Any? = fields?.get(field)?.let { Values.write(it) }

    fun getString(field: String) = get(field) as? String

    fun getLong(field: String) = (get(field) as? Number)?.toLong()

    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()

    fun getBoolean(field: String) = get(field) as? Boolean

    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { Values.read(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Fields) : DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any> get() = super.data!!

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(private val found: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = found
    val size: Int get() = found.size

    @get:JvmName("isEmptySnapshot")
    val isEmpty: Boolean get() = found.isEmpty()

    fun isEmpty() = found.isEmpty()

    fun <T> toObjects(clazz: Class<T>): List<T> = found.map { it.toObject(clazz) }

    override fun iterator() = found.iterator()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }
}

// Firestore equality: numbers compare by value whatever their Kotlin type.
private fun same(stored: Any?, wanted: Any?): Boolean {
    val w = Values.write(wanted)
    return if (stored is Number && w is Number) stored.toDouble() == w.toDouble() else stored == w
}

// Firestore's order across types: null, booleans, numbers, dates, strings, then anything else.
private fun compareValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is Date -> 3; is String -> 4; else -> 5 }
    if (rank(a) != rank(b)) return rank(a) - rank(b)
    // Lists, maps and other values tie with one another here, whereas the server orders them as
    // well.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Date -> a.compareTo(b as Date)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

// Converts between app objects and the stored form: Long, Double, String, Boolean, Date, lists and
// string-keyed maps, as the real client stores them.
private object Values {
    fun write(v: Any?): Any? = when (v) {
        null, is String, is Boolean, is Long, is Double, is Date -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is Number -> v.toDouble()
        is Char, is Enum<*> -> v.toString()
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply { v.forEach { (k, x) -> put(k.toString(), write(x)) } }
        is Iterable<*> -> v.map { write(it) }.toCollection(ArrayList())
        is Array<*> -> v.map { write(it) }.toCollection(ArrayList())
        else -> LinkedHashMap<String, Any?>().apply {
            // Only getters are read here; the real mapper also writes public fields and honours
            // annotations such as Exclude and PropertyName.
            for (m in v.javaClass.methods) {
                if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.declaringClass == Any::class.java) continue
                val name = when {
                    m.name.startsWith("get") && m.name.length > 3 -> m.name.substring(3)
                    m.name.startsWith("is") && m.name.length > 2 && m.returnType == Boolean::class.javaPrimitiveType -> m.name.substring(2)
                    else -> continue
                }
                m.isAccessible = true
                put(name.replaceFirstChar { it.lowercase() }, write(m.invoke(v)))
            }
        }
    }

    fun <T> read(fields: Fields, type: Class<T>): T {
        val ctor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${type.name} does not define a no-argument constructor.")
        }
        val obj = ctor.apply { isAccessible = true }.newInstance()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers)) continue
                // A Kotlin property isActive is written through isActive() as "active".
                val key = if (f.name in fields) f.name
                    else f.name.removePrefix("is").replaceFirstChar { it.lowercase() }.takeIf { f.name.startsWith("is") && it in fields }
                    ?: continue
                f.isAccessible = true
                f.set(obj, convert(fields[key], f.genericType))
            }
            c = c.superclass
        }
        return obj
    }

    private fun convert(v: Any?, type: Type): Any? {
        val t = if (type is WildcardType) type.upperBounds[0] else type
        val raw = (if (t is ParameterizedType) t.rawType else t) as? Class<*> ?: return v
        val args = (t as? ParameterizedType)?.actualTypeArguments
        if (v == null) return if (raw.isPrimitive) convert(0L, raw) else null
        return when {
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (v as Number).toLong()
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (v as Number).toInt()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (v as Number).toDouble()
            raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (v as Number).toFloat()
            raw == Boolean::class.javaPrimitiveType -> if (v is Boolean) v else false
            raw == String::class.java -> v.toString()
            Collection::class.java.isAssignableFrom(raw) && v is List<*> ->
                v.map { convert(it, args?.get(0) ?: Any::class.java) }.let { if (Set::class.java.isAssignableFrom(raw)) it.toSet() else it }
            Map::class.java.isAssignableFrom(raw) && v is Map<*, *> ->
                v.mapValues { convert(it.value, args?.get(1) ?: Any::class.java) }
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == v }
            raw.isInstance(v) -> v
            v is Map<*, *> -> @Suppress("UNCHECKED_CAST") read(v as Fields, raw)
            else -> throw RuntimeException("Could not deserialize object. Can't convert ${v.javaClass.name} to ${raw.name}")
        }
    }
}
