/*
 * Builds the Compose font family from the bundled Montserrat resource.
 */
package com.dranodex.sonara.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.dranodex.sonara.R

val montserratFontFamily = FontFamily(Font(R.font.montserrat))
