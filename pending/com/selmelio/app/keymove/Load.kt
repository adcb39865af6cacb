/*
 * Three-way status of a load: still running, failed, or finished.
 */
package com.selmelio.app.keymove

private enum class Load { Loading, Failed, Loaded }
