package com.ralbevio.coui.theme

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

/**
 * classId is fixed at construction, while contentDescription is a mutable field read anew on every
 * invoke.
 */
class CouiContentSemantics(val classId: Byte) : (SemanticsPropertyReceiver) -> Unit {
    var contentDescription: String? = null

    override fun invoke(receiver: SemanticsPropertyReceiver) {

        val classId = this.classId
        val contentDescription = this.contentDescription!!

        // classId picks which semantics block this instance applies
        when (classId.toInt()) {

            // Only this branch also sets role 5, Role.Image.
            0 -> {
                receiver.contentDescription = contentDescription
                receiver.role = Role.Image
            }
            // Any classId other than 0 sets just the content description.
            else -> {
                receiver.contentDescription = contentDescription
            }
        }

    }
}
