package com.selmelio.app.me

/**
 * What a print surface sends to the shared PDF printer. [pageCount] is the page count the
 * print adapter declares for the document.
 */
data class PrintSpec(
    val documentName: String = "paper-pets.pdf",
    val pageCount: Int = 1,
    val jobName: String = "paper pets",
    val letter: Boolean = false,
    val landscape: Boolean = false,
)
