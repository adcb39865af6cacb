/*
 * Writes the bytes to the caller-chosen temp file, which is overwritten if it exists, then moves
 * it over the target.
 */
package com.selmelio.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes bytes to a file so no reader ever observes a torn file.
 *
 * The content is written and fully [FileDescriptor.sync]ed to a temporary
 * file, then moved over the destination (ATOMIC_MOVE where the filesystem
 * supports it). On filesystems without ATOMIC_MOVE the move still replaces
 * the contents wholesale.
 */
internal fun writeAtomically(
  temp: File,
  target: File,
  bytes: ByteArray,
) {
  FileOutputStream(temp).use { stream ->
    stream.write(bytes)
    // Syncing before the move makes the bytes durable before the target name points at them.
    stream.fd.sync()
  }
  try {
    // IOExceptions other than AtomicMoveNotSupportedException propagate to the caller.
    Files.move(
      temp.toPath(),
      target.toPath(),
      StandardCopyOption.REPLACE_EXISTING,
      StandardCopyOption.ATOMIC_MOVE,
    )
  } catch (_: AtomicMoveNotSupportedException) {
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
  }
}
