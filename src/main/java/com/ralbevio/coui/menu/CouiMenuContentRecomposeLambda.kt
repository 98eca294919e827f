/*
 * Wraps a CouiMenuContent call as a composer-invoked function so the same menu can be drawn again
 * from stored arguments.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.PopupProperties

/**
 * Each CouiMenuContent argument is captured at construction; the incoming changed value is not
 * forwarded, and updateChangedFlags(1) is passed instead.
 */
class CouiMenuContentRecomposeLambda(private val expanded:Boolean, private val onDismissRequest:()->Unit, private val items:ArrayList<CouiMenuItem>, private val onItemClick:(CouiMenuItem)->Unit, private val modifier:Modifier, private val properties:PopupProperties, private val anchor:CouiMenuAnchor, private val text:String, private val style:Byte, private val enabled:Boolean):(GapComposer, Int)->Unit { override fun invoke(composer:GapComposer, changed:Int) { CouiMenuContent(expanded, onDismissRequest, items, onItemClick, modifier, properties, anchor, text, style, enabled, composer, updateChangedFlags(1)) } }
