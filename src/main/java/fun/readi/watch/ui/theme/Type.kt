package `fun`.readi.watch.ui.theme

import androidx.wear.compose.material3.Typography

/** The app keeps Wear Material 3's type scale. */
val ReadiTypography = Typography()
