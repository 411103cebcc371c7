/*
 * Asks the user to confirm deleting one driver repository, naming it in the message through a
 * formatted string resource. The repository is identified to the caller by its index, not by the
 * DriverRepo object. Confirming calls onRepoDeleted with that index and then sets
 * repoPendingRemoval to null, while dismissing only sets it to null.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.feature.stores.steam.DangerRed

@Composable
fun DriverRepoRemoveDialogContent(
    repo: DriverRepo,
    onRepoDeleted: (Int) -> Unit,
    index: Int,
    repoPendingRemoval: MutableState<Pair<Int, DriverRepo>?>,
) {
    // The repo is used here only for its name in the message, and the confirm action depends on
    // index alone.
    PopupDialog(
        title = stringResource(R.string.settings_drivers_remove_repo_title),
        message = stringResource(R.string.settings_drivers_remove_repo_message, repo.name),
        modifier =
            Modifier.widthIn(min = 280.dp, max = 360.dp),
        icon = Icons.Outlined.Delete,
        confirmLabel = stringResource(R.string.common_ui_remove),
        onConfirm =
            remember(onRepoDeleted, index) {
                {
                    // remember is keyed on onRepoDeleted and index, so the lambda is rebuilt when
                    // the index changes even if the repo stays the same.
                    onRepoDeleted(index)
                    repoPendingRemoval.value = null
                }
            },
        onDismiss =
            remember {
                {
                    // Dismiss leaves the repo list untouched and only resets the shared pending
                    // pair.
                    repoPendingRemoval.value = null
                }
            },
        confirmContentColor = DangerRed,
    )
}
