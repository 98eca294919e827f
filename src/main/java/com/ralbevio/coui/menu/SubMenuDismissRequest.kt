package com.ralbevio.coui.menu

class SubMenuDismissRequest : Function0<Any?> {
    lateinit var state: SubMenuState
    lateinit var panel: CouiMenuPanel
    lateinit var panel1: CouiMenuPanel
    var expanded: Boolean = false
    lateinit var function: () -> Any?

    override fun invoke(): Any? {
        // An open submenu is hidden first. Only when it is closed and expanded are both selections
        // cleared and function invoked.
        if (state.open) {
            state.hide()
        } else if (expanded) {
            panel.selection.clear()
            panel1.selection.clear()
            function.invoke()
        }
        return Unit
    }
}
