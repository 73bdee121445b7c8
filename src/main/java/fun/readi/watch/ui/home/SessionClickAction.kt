/*
 * Click handler tied to one session; calling it passes that session's id to onSessionClick.
 */
package `fun`.readi.watch.ui.home

import `fun`.readi.watch.data.model.StructuredSessionDTO

internal class SessionClickAction(
  private val onSessionClick: (String) -> Unit,
  private val session: StructuredSessionDTO,
) : Function0<Unit> {

  override fun invoke() {
    onSessionClick(session.id)
  }
}
