/*
 * Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (play-services-tasks,
 * an AAR Maven can't put on the class path here), used through FirebaseMessaging's token task.
 */
package com.google.android.gms.tasks

/** Told once when a [Task] has finished, whether it succeeded or failed. */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
