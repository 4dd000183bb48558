/*
 * Device stand-in: Robolectric's libcore.io.Linux fakes the file calls the export module makes
 * (lstat gives mode 0 for a missing file, chmod and close do nothing, open ignores O_EXCL and the
 * mode), and its BlockGuardOs shadow swallows close. These shadows extend Robolectric's and do
 * those calls on the real file system, as a device's kernel does. robolectric.properties registers
 * them.
 */
package com.ralderen.app.standin

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBlockGuardOs
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowRealFiles : ShadowLinux() {
  @Implementation
  override fun lstat(path: String): StructStat {
    val unix = try {
      Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
    } catch (_: NoSuchFileException) {
      throw ErrnoException("lstat", OsConstants.ENOENT)
    }
    fun seconds(name: String) = (unix[name] as FileTime).toMillis() / 1000
    val size = unix["size"] as Long
    // Block size is fixed at 4096, blocks are the size rounded up to 512-byte units and times drop
    // sub-second parts, unlike a kernel lstat, which reports the file system's own figures.
    return StructStat(
      unix["dev"] as Long, unix["ino"] as Long, unix["mode"] as Int, (unix["nlink"] as Int).toLong(), unix["uid"] as Int, unix["gid"] as Int,
      unix["rdev"] as Long, size, seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), 4096, (size + 511) / 512,
    )
  }

  @Implementation
  protected fun chmod(path: String, mode: Int) {
    try {
      Files.setPosixFilePermissions(Paths.get(path), permissions(mode))
    } catch (_: NoSuchFileException) {
      throw ErrnoException("chmod", OsConstants.ENOENT)
    }
  }

  @Implementation
  override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
    val file = Paths.get(path)
    try {
      val create = flags and OsConstants.O_CREAT != 0
      if (create && (flags and OsConstants.O_EXCL != 0 || !Files.exists(file, LinkOption.NOFOLLOW_LINKS))) {
        Files.createFile(file, PosixFilePermissions.asFileAttribute(permissions(mode)))
      } else if (flags and OsConstants.O_NOFOLLOW != 0 && Files.isSymbolicLink(file)) {
        throw ErrnoException("open", OsConstants.ELOOP)
      } else if (!Files.exists(file)) {
        throw ErrnoException("open", OsConstants.ENOENT)
      }
      // Flags other than the access mode, O_CREAT, O_EXCL and O_NOFOLLOW, such as O_TRUNC and
      // O_APPEND, are ignored, and O_WRONLY opens read-write, while a kernel open honours each of
      // them.
      return RandomAccessFile(path, if (flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) "r" else "rw").fd
    } catch (_: FileAlreadyExistsException) {
      throw ErrnoException("open", OsConstants.EEXIST)
    }
  }

  @Implementation
  protected fun close(descriptor: FileDescriptor) = closeDescriptor(descriptor)

  private fun permissions(mode: Int): Set<PosixFilePermission> =
    PosixFilePermission.values().filterIndexed { index, _ -> mode and (0x100 shr index) != 0 }.toSet()
}

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class ShadowRealClose : ShadowBlockGuardOs() {
  @Implementation
  override fun close(descriptor: FileDescriptor) = closeDescriptor(descriptor)
}

private fun closeDescriptor(descriptor: FileDescriptor) {
  if (descriptor.valid()) FileInputStream(descriptor).close()
}
