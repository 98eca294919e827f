/*
 * While expanded, clears the pressed item index, then calls onDismissRequest; otherwise does
 * nothing.
 */
package com.ralbevio.coui.menu

class DismissMenuAction(private val expanded:Boolean, private val selection:CouiMenuSelection, private val onDismissRequest:()->Unit):()->Unit { override fun invoke() { if (expanded) { selection.pressedIndex.value = null; onDismissRequest() } } }
