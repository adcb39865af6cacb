/*
 * Stand-in for Play services' com.google.android.gms.tasks.Task (play-services-tasks, whose
 * service can't be reached from here), with the members the app calls on FirebaseMessaging's token.
 */
package com.google.android.gms.tasks

/** A task that has already finished: with a value, or with the exception that failed it. */
class Task<T> internal constructor(
    private val value: T?,
    private val failure: Exception?,
) {
    /** True when the task finished without an exception. */
    val isSuccessful: Boolean
        get() = failure == null

    /** The task's value; reading it from a failed task throws. */
    val result: T?
        get() {
            if (failure != null) throw IllegalStateException("the task failed", failure)
            return value
        }

    /** Calls [listener] with this task. The task is already finished, so this happens at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
