package com.github.kr328.clash

// kind 0 reloads the open node dialog, any other kind returns the screen density
public class HomeActivityAction(
    private val activity: HomeActivity,
    private val kind: Int
) : () -> Any {
    public override fun invoke(): Any {
        when (kind) {
            0 -> {
                if (!activity.isDestroyed) {
                    // Skipped once the activity is destroyed; a null reload, meaning no node
                    // dialog is open, does nothing.
                    activity.nodeDialogReload?.invoke()
                }
                return Unit
            }
            else -> {
                return activity.resources.displayMetrics.density
            }
        }
    }
}
