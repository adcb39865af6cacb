package com.selmelio.app.shop

/** Notices shown above the shelf. */
enum class ShelfNotice { AlreadyYours, Oops }
