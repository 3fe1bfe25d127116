package dev.luna.nyxwatch.core

/**
 * Which notification actions an alert offers.
 *
 * Only report alerts carry actions, and each action is offered only when the session's
 * [CommandGate] permits it, so a control that can only fail never renders as a button.
 */
object NotificationActions {
    /** Ordered button set for [alert] under [gate]. */
    fun forAlert(alert: Alert, gate: CommandGate): List<Action> {
        if (alert.kind != AlertKind.REPORT) return emptyList()
        val actions = mutableListOf<Action>()
        // Opening the player needs only a player id and is not checked against the gate.
        alert.playerId?.let { actions.add(Action.OPEN_PLAYER) }
        val reportId = alert.reportId
        // The order of these adds is the button order: open, reply, mark read.
        reportId?.takeIf { ReportReply.plan(it, gate) != null }?.let { actions.add(Action.REPLY_THANKS) }
        reportId?.takeIf { gate.allows(ReportReply.markReadCommand(it)) }?.let { actions.add(Action.MARK_READ) }
        return actions
    }

    enum class Action(val label: String) {
        OPEN_PLAYER("Open player"),
        REPLY_THANKS("Reply thanks"),
        MARK_READ("Mark read"),
    }
}
