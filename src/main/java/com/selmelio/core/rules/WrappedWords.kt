/*
 * Declares the phrases a wrapped recap needs in one language; counts are passed in so each
 * language can choose its own plural forms.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind

/**
 * The words of a wrapped recap, per language.
 */
interface WrappedWords {

  fun title(kind: GestureKind): String
  fun loveTaps(n: Int): String
  fun rallies(n: Int): String
  fun bestCombo(n: Int): String
  fun hugs(n: Int): String
  fun days(n: Int): String
  fun longestRun(n: Int): String
  fun everyDay(): String
  fun weAre(): String
  fun quietLine(): String
  fun quietTitle(isYear: Boolean): String
  fun quietLabel(periodName: String): String
  fun me(): String
  fun myPerson(): String
  fun showedUp(): String
  
  fun together(name: String): String
  fun bestMonth(month: String): String
  
  /**
   * WrappedFacts.verdict picks exactly one of these three phrases by comparing the two tap totals.
   */
  fun iSentMore(): String
  fun theySentMore(name: String): String
  fun even(): String
}
