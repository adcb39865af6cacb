/*
 * Five app tabs, each carrying the string resource id of its label.
 */
package com.selmelio.app.home

import com.selmelio.app.R

enum class Tab(val label: Int) {
    Home(R.string.tab_home),
    Visit(R.string.tab_visit),
    Chat(R.string.tab_chat),
    Us(R.string.tab_us),
    Treats(R.string.tab_treats),
}
