/*
 * Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (play-services-tasks,
 * whose service can't be reached from here), used through FirebaseMessaging's token task.
 */
package com.google.android.gms.tasks

/** Told once when a [Task] has finished, whether it succeeded or failed. */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
