/*
 * Turns a list index into a stable item key by applying key to items[index].
 */
package `fun`.readi.watch.ui.home

class DayPageItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {

  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
