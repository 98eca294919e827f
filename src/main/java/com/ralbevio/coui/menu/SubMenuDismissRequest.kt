package com.ralbevio.coui.menu

class SubMenuDismissRequest : Function0<Any?> {
    lateinit var state: SubMenuState
    lateinit var panel: CouiMenuPanel
    lateinit var childPanel: CouiMenuPanel
    var expanded: Boolean = false
    lateinit var onDismissRequest: () -> Any?

    override fun invoke(): Any? {
        // An open submenu is hidden first. Only when it is closed and expanded are both selections
        // cleared and onDismissRequest invoked.
        if (state.open) {
            state.hide()
        } else if (expanded) {
            panel.selection.clear()
            childPanel.selection.clear()
            onDismissRequest.invoke()
        }
        return Unit
    }
}
