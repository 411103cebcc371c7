/*
 * Stores every argument of one componentsScreenContent call as read-only fields. When invoked with
 * a Composer and an Int flag value, it calls componentsScreenContent again with those stored
 * values, followed by that composer and flag. No state changes between calls, so repeated
 * invocations always pass identical captured arguments.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.runtime.Composer
import com.caltania.cmod.runtime.content.ContentProfile

// Re-runs the component content with the arguments captured at composition time.
class ComponentsScreenLambda6 : Function2<Composer, Int, Unit> {
    val index: Int
    val total: Int
    val type: ContentProfile.ContentType
    val useIconResource: Boolean
    val availableOnThisDevice: Boolean
    val isSelected: Boolean
    val onSelect: (ComponentItem) -> Unit
    val onClick: () -> Unit
    val onRemove: (ComponentItem) -> Unit
    val onDismiss: () -> Unit
    /**
     * This mask is fixed at construction. It goes in the slot before composer, separate from the
     * changedFlags that each invoke receives.
     */
    val changed: Int

    constructor(index: Int, total: Int, contentType: ContentProfile.ContentType, useIconResource: Boolean, availableOnThisDevice: Boolean, isSelected: Boolean, onSelect: (ComponentItem) -> Unit, onClick: () -> Unit, onRemove: (ComponentItem) -> Unit, onDismiss: () -> Unit, changed: Int) {
        this.index = index
        this.total = total
        // The constructor parameter contentType is kept under the field name type.
        this.type = contentType
        this.useIconResource = useIconResource
        this.availableOnThisDevice = availableOnThisDevice
        this.isSelected = isSelected
        this.onSelect = onSelect
        this.onClick = onClick
        this.onRemove = onRemove
        this.onDismiss = onDismiss
        this.changed = changed
    }

    override fun invoke(composer: Composer, changedFlags: Int) {
        // The argument order must follow componentsScreenContent exactly. Neighbours share types
        // (index and total, the three Booleans, the two item callbacks, the two no-argument
        // callbacks), so a swap would still compile.
        componentsScreenContent(this.index, this.total, this.type, this.useIconResource, this.availableOnThisDevice, this.isSelected, this.onSelect, this.onClick, this.onRemove, this.onDismiss, this.changed, composer, changedFlags)
    }
}
