/*
 * Enumerates three kinds of work: Make, Join and Leave.
 */
package com.selmelio.app.home

enum class Work { Make, Join, Leave }
