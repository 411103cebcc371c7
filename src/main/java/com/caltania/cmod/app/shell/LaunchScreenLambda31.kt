/*
 * Captures a large bundle of launch-screen state: six strings, an icon, three Long colors, three
 * alignment integers, eight Boolean flags and eleven callbacks. On each (Composer, Int) invocation
 * it forwards all of it, plus two changed integers, to launchScreenContent31. The captured values
 * never change after construction.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

/**
 * Because icon is typed Any?, unlike the ImageVector icons elsewhere it may be null or any object,
 * and it is forwarded without any check.
 */
class LaunchScreenLambda31(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val icon: Any?,
    val subtitle: String,
    val accentColor: Long,
    val cancelColor: Long,
    val textAlign: Int,
    val backgroundColor: Long,
    val tag: String,
    val enabled: Boolean,
    val loading: Boolean,
    val dismissable: Boolean,
    val primary: Boolean,
    val checked: Boolean,
    val expanded: Boolean,
    val visible: Boolean,
    val selected: Boolean,
    val placeholder: String,
    val onDismiss: () -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onClick: () -> Unit,
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onSelect: () -> Unit,
    val onLaunch: () -> Unit,
    val onHelp: () -> Unit,
    val titleTextAlign: Int,
    val messageTextAlign: Int,
    val changed: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The thirty-four captured fields go out in declaration order, followed by p0 and p1. Many
        // neighbouring fields share a type, with eleven () -> Unit and eight Boolean, so swapping
        // two of them would still compile but pass values into the wrong parameters.
        launchScreenContent31(
            title,
            message,
            confirmLabel,
            icon,
            subtitle,
            accentColor,
            cancelColor,
            textAlign,
            backgroundColor,
            tag,
            enabled,
            loading,
            dismissable,
            primary,
            checked,
            expanded,
            visible,
            selected,
            placeholder,
            onDismiss,
            onConfirm,
            onCancel,
            onClick,
            onBack,
            onRetry,
            onEdit,
            onDelete,
            onSelect,
            onLaunch,
            onHelp,
            titleTextAlign,
            messageTextAlign,
            changed,
            changed2,
            p0,
            p1
        )
    }
}
