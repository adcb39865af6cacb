package com.selmelio.app.me

import com.selmelio.core.zine.PapercraftGeometry
import com.selmelio.core.zine.PapercraftLayout

/** A papercraft layout together with the geometry it is drawn and written with. */
internal class PaperPrepared(val layout: PapercraftLayout, val geometry: PapercraftGeometry)
