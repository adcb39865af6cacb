/*
 * Defines three font families from bundled font resources, plus a composable that draws a string
 * using only the style the caller passes. Callers put one of these families into a TextStyle and
 * hand it to InkText, which wraps the string in an AnnotatedString for BasicText.
 */
package com.selmelio.app.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.selmelio.app.R

/**
 * Type stack:
 *
 *  - **Bagel Fat One** — [shoutFamily], a single regular file.
 *  - **Grandstander** — [bodyFamily], one file per weight from W600 to W900.
 *  - **Gaegu** — [handFamily], the bold file.
 */
val shoutFamily: FontFamily = FontFamily(Font(R.font.bagel_fat_one_regular))

/**
 * Only W600 to W900 are registered, so a style that asks for a lighter weight such as W400 is
 * matched to one of these four files.
 */
val bodyFamily: FontFamily = FontFamily(
    Font(R.font.grandstander_semibold, FontWeight.W600),
    Font(R.font.grandstander_bold, FontWeight.W700),
    Font(R.font.grandstander_extrabold, FontWeight.W800),
    Font(R.font.grandstander_black, FontWeight.W900),
)

/**
 * Only a Bold file is registered, so every weight requested from this family resolves to it.
 */
val handFamily: FontFamily = FontFamily(Font(R.font.gaegu_bold, FontWeight.Bold))

/**
 * Plain text rendered with [BasicText], so only the given [style] applies and no theme text style
 * is merged in.
 */
@Composable
fun InkText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // By default the text has no line limit and clips on overflow.
    BasicText(
        text = AnnotatedString(text),
        modifier = modifier,
        style = style,
        overflow = overflow,
        maxLines = maxLines,
    )
}
