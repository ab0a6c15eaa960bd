// Stand-in for Firebase Storage (a server no registry here serves): a small working replacement that
// keeps uploaded bytes in memory and serves them from a loopback HTTP server (the JDK's
// com.sun.net.httpserver on 127.0.0.1, a free port), so a download address is an http address on
// this machine. Tasks are real play-services Tasks, so await() and the add*Listener calls work.
package com.google.firebase.storage

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.concurrent.thread

/**
 * Keeps each upload in a process-wide map keyed by its path and serves it over loopback HTTP.
 * Unlike the real SDK, getInstance needs no initialized FirebaseApp, and uploads, deletes and
 * download addresses finish on the calling thread before their Task is returned.
 */
class FirebaseStorage private constructor() {
    internal val files = ConcurrentHashMap<String, ByteArray>()

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path.removePrefix("/")
                val bytes = files[path]
                if (bytes == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
                    exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                exchange.close()
            }
            // Started from a daemon thread, so the server's own thread is a daemon and never keeps
            // the process alive.
            thread(isDaemon = true) { start() }.join()
        }
    }

    val reference: StorageReference get() = StorageReference(this, "")

    fun getReference(location: String): StorageReference = reference.child(location)

    internal fun url(path: String) = "http://127.0.0.1:${server.address.port}/" +
        path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, private val location: String) {
    val path: String get() = "/$location"
    val name: String get() = location.substringAfterLast('/')

    fun child(pathString: String) =
        StorageReference(storage, "$location/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putFile(uri: Uri): UploadTask = upload { read(uri) }

    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes.copyOf() }

    val downloadUrl: Task<Uri> get() = done {
        if (!storage.files.containsKey(location)) throw notFound()
        Uri.parse(storage.url(location))
    }

    fun delete(): Task<Void> = done { storage.files.remove(location) ?: throw notFound(); null }

    /**
     * The bucket part of this address is fixed, where the real reference shows the app's
     * configured bucket.
     */
    override fun toString() = "gs://stand-in/$location"

    private fun notFound() = StorageException("Object does not exist at location.", StorageException.ERROR_OBJECT_NOT_FOUND)

    private fun upload(read: () -> ByteArray) = UploadTask(done {
        read().let { storage.files[location] = it; UploadTask.TaskSnapshot(this, it.size.toLong(), it.size.toLong()) }
    })

    // The app's files are read through the application's content resolver, as the real SDK does.
    private fun read(uri: Uri): ByteArray {
        if (uri.scheme == null || uri.scheme == "file") return File(uri.path ?: "").readBytes()
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        return app.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
    }

    private fun <T> done(block: () -> T?): Task<T> = TaskCompletionSource<T>().apply {
        try {
            setResult(block())
        } catch (e: Exception) {
            setException(e)
        }
    }.task
}

class StorageException(message: String, val errorCode: Int) : FirebaseException(message) {
    companion object {
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

// The bytes are stored when putFile returns; a progress listener then hears the final count.
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val bytesTransferred: Long, val totalByteCount: Long)

    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>) = apply { task.addOnSuccessListener { listener.onProgress(it) } }

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)
    override fun getException(): Exception? = task.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) = apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = apply { task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = apply { task.addOnFailureListener(activity, listener) }
    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener { listener.onComplete(this) } }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(executor) { listener.onComplete(this) } }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(activity) { listener.onComplete(this) } }
}
