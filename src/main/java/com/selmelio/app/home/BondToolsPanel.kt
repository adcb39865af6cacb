/*
 * Lists the panels the bond tools can show; Choices is the only one.
 */
package com.selmelio.app.home

enum class BondToolsPanel {
    Choices,
}
