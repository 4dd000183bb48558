/*
 * Exposes an Expo module that reserves, downloads, cancels and sweeps ZIP exports kept in a
 * private cache subdirectory. Each download is tied to a lease from an ExportLeaseRegistry. That
 * registry is built lazily by initialize(), which first deletes inactive files. Downloads run one
 * at a time on a single worker thread and stream through ExportHttpTransfer into a file created
 * exclusively. Activity lifecycle callbacks mirror foreground state into the registry under the
 * module's lock, and once OnDestroy runs, initialize refuses to build a new registry.
 */
package expo.modules.familyosexport

import android.net.Uri
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The single-thread worker serializes all downloads. `foreground` is tracked even before a
 * registry exists so initialize can hand it over. Every rejection carries the same message, so
 * callers can tell failures apart only by code.
 */
class RaldeRenExportModule : Module() {private val worker:ExecutorService= Executors.newSingleThreadExecutor();private val transfer = ExportHttpTransfer(ExportHttpTransfer.ownedClient());@Volatile private var exportLeases:ExportLeaseRegistry?=null;@Volatile private var destroyed=false;private var foreground=false;internal fun reject(promise:Promise,code:String){promise.reject(code,"Export transfer could not be completed.",null)}
private fun root(): File {
    val canonicalCache = appContext.cacheDirectory.canonicalFile
    val directory = File(canonicalCache, "family-os-exports-v1")
    // mkdir creates only the last level, so the cache directory must already exist; a failed
    // creation throws.
    if (!directory.exists() && !directory.mkdir()) throw IllegalStateException("Check failed.")
    // A canonical path that differs from the absolute path means a symlink somewhere on the path.
    // lstat does not follow a link, so the final entry must itself be a real directory.
    if (directory.canonicalFile != directory.absoluteFile || !Os.lstat(directory.path).st_mode.let(OsConstants::S_ISDIR)) throw IllegalStateException("Check failed.")
    // 0700: owner-only access
    Os.chmod(directory.path, OsConstants.S_IRWXU)
    return directory
}

/**
 * Calls root() each time, so the directory checks and chmod rerun for every path built.
 */
internal fun file(id:String)=File(root(),"family-os-export-${ExportPolicy.downloadId(id)}.zip");

/**
 * Returns null only for ENOENT; any other errno is rethrown to the caller.
 */
private fun stat(target:File):StructStat?=try{Os.lstat(target.path)}catch(error:ErrnoException){if(error.errno==OsConstants.ENOENT)null else throw error}

internal fun exists(target:File)=stat(target)!=null

/**
 * A missing file counts as owned so a download may create it. An existing one must be a regular,
 * non-symlinked file sitting directly in root() with a name matching ExportPolicy.fileName.
 */
@Throws(IOException::class)
private fun owned(target:File):Boolean{if(target.parentFile!=root()||!ExportPolicy.fileName.matches(target.name))return false;val value=stat(target);return value==null||(target.canonicalFile==target.absoluteFile&&OsConstants.S_ISREG(value.st_mode))}

/**
 * A missing owned file reports true, as if deleted. Any exception, including from owned(), yields
 * false.
 */
internal fun deleteFile(target:File):Boolean= try{owned(target)&&(!exists(target)||target.delete())}catch(_:Exception){false}

@Synchronized
private fun initialize():ExportLeaseRegistry{
    // After OnDestroy, no registry is ever created again.
    if(destroyed)throw IllegalStateException("Check failed.")
    exportLeases?.let{return it}
    val created = ExportLeaseRegistry(
        { file(it) },
        ::deleteFile,
        ::exists
    )
    // If listFiles returns null this throws before exportLeases is set, so the next call retries
    // the whole initialization.
    created.cleanupInactive(root().listFiles()?.toList() ?: throw IllegalStateException())
    // Applies the foreground state recorded by lifecycle callbacks that ran while no registry
    // existed.
    created.setForeground(foreground)
    exportLeases=created
    return created
}

private fun cleanupReply(promise:Promise,id:String,deleted:Boolean)=if(deleted)promise.resolve(mapOf("downloadId" to id,"deleted" to true))else reject(promise,"E_EXPORT_CLEANUP")

/**
 * Reuses the current registry or builds one. Any failure, including from initialize, rejects with
 * E_EXPORT_CLEANUP.
 */
private fun cancel(id:String,promise:Promise){try{(exportLeases?:initialize()).cancel(id){deleted->cleanupReply(promise,id,deleted)}}catch(_:Exception){reject(promise,"E_EXPORT_CLEANUP")}}

// Sink is created exclusively (0600, no symlink follow) and synced before the download counts as complete.
internal fun download(registry:ExportLeaseRegistry,lease:ExportLeaseRegistry.Lease,input:Map<String,Any?>,promise:Promise){var result:ExportHttpResult?=null;var fallback="E_EXPORT_PROTOCOL";try{val request=transfer.request(input,false);val safeExportId=ExportPolicy.id(input["exportId"] as String);result=transfer.run(request,safeExportId,{registry.current(lease)},{call->registry.attachTransport(lease){call.cancel()}},{registry.current(lease);if(!owned(lease.file))throw IllegalStateException("Check failed.");val descriptor=Os.open(lease.file.path,OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,384);try{FileOutputStream(descriptor)}catch(error:Exception){Os.close(descriptor);throw error}},{(it as FileOutputStream).fd.sync()},{buffer,length->JSONObject(String(buffer,0,length)).optString("code")})}catch(_:ExportCanceledException){fallback="E_EXPORT_CANCELED"}catch(_:IOException){fallback="E_EXPORT_IO"}catch(_:ErrnoException){fallback="E_EXPORT_IO"}catch(_:Exception){}
// A refused HTTP result resolves with an http_error map rather than rejecting. Other failures
// reject with the fallback chosen by exception type: E_EXPORT_CANCELED, E_EXPORT_IO for IO or
// errno errors, else E_EXPORT_PROTOCOL.
registry.finish(lease,result is ExportHttpResult.Downloaded){finish->when(finish){ExportFinish.COMPLETED->{val downloaded=result as ExportHttpResult.Downloaded;promise.resolve(mapOf("state" to "downloaded","downloadId" to lease.id,"uri" to Uri.fromFile(lease.file).toString(),"mimeType" to "application/zip","fileName" to "family-os-${ExportPolicy.id(input["exportId"] as String)}.zip","byteLength" to downloaded.byteLength.toDouble()))};ExportFinish.CANCELED->reject(promise,"E_EXPORT_CANCELED");ExportFinish.CLEANUP_FAILED->reject(promise,"E_EXPORT_CLEANUP");ExportFinish.REFUSED_OR_FAILED->{val refused=result as? ExportHttpResult.Refused;if(refused!=null)promise.resolve(mapOf("state" to "http_error","downloadId" to lease.id,"status" to refused.status,"problemCode" to refused.problemCode)) else reject(promise,fallback)}}}}


override fun definition() = ModuleDefinition {
    Name("RaldeRenExport")
    OnCreate {
        synchronized(this@RaldeRenExportModule) {
            // Starts as foreground only when the React context reports RESUMED.
            foreground = (appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED
            // A failure here is swallowed; later calls to initialize() retry it.
            try {
                initialize()
            } catch (error: Exception) {
            }
        }
    }
    OnActivityEntersForeground {
        synchronized(this@RaldeRenExportModule) {
            foreground = true
            exportLeases?.setForeground(true)
        }
    }
    OnActivityEntersBackground {
        synchronized(this@RaldeRenExportModule) {
            foreground = false
            exportLeases?.setForeground(false)
        }
    }
    OnDestroy {
        synchronized(this@RaldeRenExportModule) {
            destroyed = true
            foreground = false
            exportLeases?.destroy()
            // After shutdown, worker.execute throws, which sends downloadExportAsync into its
            // catch branch.
            worker.shutdown()
        }
    }
    AsyncFunction("createExportDownloadAsync") { promise: Promise ->
        try {
            val registry = initialize()
            // Whether the current activity has window focus is passed to reserve.
            promise.resolve(registry.reserve(appContext.currentActivity?.hasWindowFocus() == true))
        } catch (_: Exception) {
            reject(promise, "E_EXPORT_UNAVAILABLE")
        }
    }
    AsyncFunction("downloadExportAsync") { downloadId: String, input: Map<String, Any?>, promise: Promise ->
        var registry: ExportLeaseRegistry? = null
        var lease: ExportLeaseRegistry.Lease? = null
        try {
            // Unlike other functions, this never initializes; it needs a registry that already
            // exists.
            registry = exportLeases ?: throw IllegalStateException()
            lease = registry.start(downloadId)
            val startedRegistry = registry
            val startedLease = lease ?: throw IllegalStateException()
            // The promise is settled later by download on the worker thread, not here.
            worker.execute { download(startedRegistry, startedLease, input, promise) }
        } catch (_: Exception) {
            val pendingRegistry = registry
            val pendingLease = lease
            // With no registry or no lease, the promise is rejected at once. Otherwise the started
            // lease is canceled and finish settles the promise.
            if (pendingRegistry == null || pendingLease == null) reject(promise, "E_EXPORT_UNAVAILABLE")
            else pendingRegistry.cancel(pendingLease.id)
            // Returns without calling finish when no lease was started, since the promise was
            // already rejected above.
            pendingRegistry?.finish(pendingLease ?: return@AsyncFunction, false) { finish ->
                when (finish) {
                    ExportFinish.COMPLETED -> promise.resolve(null)
                    ExportFinish.CANCELED -> reject(promise, "E_EXPORT_CANCELED")
                    ExportFinish.REFUSED_OR_FAILED -> reject(promise, "E_EXPORT_UNAVAILABLE")
                    ExportFinish.CLEANUP_FAILED -> reject(promise, "E_EXPORT_CLEANUP")
                }
            }
        }
    }
    AsyncFunction("cancelExportAsync") { downloadId: String, promise: Promise ->
        cancel(downloadId, promise)
    }
    // Deleting goes through the same cancel path, so it also releases any active lease.
    AsyncFunction("deleteExportAsync") { downloadId: String, promise: Promise ->
        cancel(downloadId, promise)
    }
    AsyncFunction("cleanupInactiveExportsAsync") { promise: Promise ->
        try {
            val registry = initialize()
            val files = root().listFiles() ?: throw IllegalStateException()
            // Resolves with the count returned by cleanupInactive for the current directory
            // listing.
            promise.resolve(mapOf("deletedCount" to registry.cleanupInactive(files.toList())))
        } catch (_: Exception) {
            reject(promise, "E_EXPORT_CLEANUP")
        }
    }
}
}
