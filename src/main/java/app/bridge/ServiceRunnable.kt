package app.bridge

import com.selvarix.mengman.RotationBallService

/**
 * Work posted for [service]. Kind 2 is the single tap, run doubleClickTimeout after a lone tap:
 * it ends the tap sequence and applies the selected orientation again.
 */
class ServiceRunnable(
    private val service: RotationBallService,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                // The next tap starts a new sequence.
                service.clickCount = 0
                // Nothing is sent until an item of the menu has been chosen.
                val item = RotationBallService.menuItems.getOrNull(service.selectedIndex) ?: return
                service.sendOrientation(item.second)
            }
        }
    }
}
