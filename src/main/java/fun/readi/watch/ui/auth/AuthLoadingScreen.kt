/*
 * Shows a progress spinner with a caption under it, both centred on the screen inside 16 dp of
 * padding.
 */
package `fun`.readi.watch.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.Text

/** A spinner and [message], shown while the stored session is checked. */
@Composable
fun AuthLoadingScreen(message: String) {
    // spacedBy with CenterVertically puts 8 dp between spinner and text and centres the pair as
    // one group vertically.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        // Centred alignment keeps a message that wraps onto several lines centred under the
        // spinner.
        Text(message, textAlign = TextAlign.Center)
    }
}
